// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.workspace.compiler;

public final class ClangFeatures {
  /** The name that clang's __has_feature knows the feature by, or null when it has none. */
  public static String getClangIdForFeature(OCCompilerFeatures.Feature feature) {
    return switch (feature) {
      case OBJC_ARC -> "objc_arc";
      case OBJC_MODULES -> "modules";
      case OBJC_INSTANCETYPE -> "objc_instancetype";
      case CXX_RVALUE_REFERENCES -> "cxx_rvalue_references";
      case CXX_LAMBDAS -> "cxx_lambdas";
      case CXX_CONSTEXPR -> "cxx_constexpr";
      case CXX_GENERIC_LAMBDAS -> "cxx_generic_lambdas";
      default -> null;
    };
  }
}
