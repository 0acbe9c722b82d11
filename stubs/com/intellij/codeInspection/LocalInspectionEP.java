// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInspection;

import com.intellij.openapi.extensions.ExtensionPointName;

public class LocalInspectionEP {
  public static final ExtensionPointName<LocalInspectionEP> LOCAL_INSPECTION = new ExtensionPointName<>("com.intellij.localInspection");

  /** The name of the inspection's class. */
  public String implementationClass;
}
