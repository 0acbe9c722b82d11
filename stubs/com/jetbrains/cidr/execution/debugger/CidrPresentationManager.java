// Stand-in for the host IDE's class; holds only the members this project calls.
// The number formats chosen for debugger values ("view as"). The stand-in debugger shows no values, so there is nothing
// to format: it keeps no formats, and a format set for a value changes nothing.
package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrValue;

import java.util.function.UnaryOperator;

public final class CidrPresentationManager {
  private static final CidrPresentationManager INSTANCE = new CidrPresentationManager();

  public static CidrPresentationManager getInstance(Project project) {
    return INSTANCE;
  }

  /** Nothing is kept, so there is nothing to reset. */
  public static void resetGlobalSettings() {
  }

  public void addCustomFormat(CidrValue value, CidrNumberFormat format) {
  }

  public void removeCustomFormat(CidrValue value, CidrNumberFormat format) {
  }

  public void updatePresentationSettings(CidrValue value, UnaryOperator<CidrValuePresentationSettings> update) {
  }
}
