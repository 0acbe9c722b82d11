// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in runs no compiler, so it knows no built-in macros of one.
package com.jetbrains.cidr.lang.workspace.compiler;

import java.util.Collection;
import java.util.List;

public final class GCCCompiler {
  public static Collection<String> getClangTestMacros() {
    return List.of();
  }

  public static Collection<String> getGCCBuiltInFunctionMacros() {
    return List.of();
  }
}
