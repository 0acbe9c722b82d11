// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.workspace.compiler;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.jetbrains.cidr.lang.OCLanguageStandard;

import java.util.HashMap;
import java.util.Map;

public final class OCCompilerFeatures {
  private static final Key<Map<Type<?>, Object>> ENABLED_FEATURES = Key.create("ENABLED_COMPILER_FEATURES");

  /** Sets a feature for every file of the project, over what the files' compiler settings say. */
  public static synchronized <T> void setFeatureForProject(Project project, Type<T> feature, T value) {
    Map<Type<?>, Object> features = new HashMap<>(getEnabledFeatures(project));
    features.put(feature, value);
    project.putUserData(ENABLED_FEATURES, features);
  }

  static Map<Type<?>, Object> getEnabledFeatures(Project project) {
    Map<Type<?>, Object> features = project.getUserData(ENABLED_FEATURES);
    return features == null ? Map.of() : features;
  }

  /** Drops the features set for the project. */
  public static void resetFeatures(Project project) {
    project.putUserData(ENABLED_FEATURES, null);
  }

  /** A compiler feature whose value is a T. */
  public interface Type<T> {
  }

  public static final Type<OCLanguageStandard> LANGUAGE_STANDARD = new Type<>() {
    @Override
    public String toString() {
      return "LANGUAGE_STANDARD";
    }
  };

  /** A feature that is on or off; a C++ one comes with the standard that brought it. */
  public enum Feature implements Type<Boolean> {
    OBJC_ARC(null), OBJC_MODULES(null), OBJC_INSTANCETYPE(null),
    CXX_RVALUE_REFERENCES(OCLanguageStandard.CPP11), CXX_LAMBDAS(OCLanguageStandard.CPP11),
    CXX_CONSTEXPR(OCLanguageStandard.CPP11), CXX_GENERIC_LAMBDAS(OCLanguageStandard.CPP14),
    CXX_CONCEPTS(OCLanguageStandard.CPP20), CXX_MODULES(null);

    private final OCLanguageStandard myAvailableInStandard;

    Feature(OCLanguageStandard availableInStandard) {
      myAvailableInStandard = availableInStandard;
    }

    public OCLanguageStandard getAvailableInStandard() {
      return myAvailableInStandard;
    }
  }

  /** The size in bytes of a type. */
  public enum TypeSize implements Type<Short> {
    SIZEOF_INT, SIZEOF_LONG, SIZEOF_POINTER
  }
}
