// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInspection;

import com.intellij.codeInspection.ex.InspectionManagerEx;
import com.intellij.openapi.project.Project;

public class InspectionManager {
  public static InspectionManager getInstance(Project project) {
    return project.getService(InspectionManagerEx.class);
  }
}
