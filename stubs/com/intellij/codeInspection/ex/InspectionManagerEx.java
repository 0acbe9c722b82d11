// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.openapi.project.Project;

public class InspectionManagerEx extends InspectionManager {
  private final Project myProject;

  public InspectionManagerEx(Project project) {
    myProject = project;
  }

  public GlobalInspectionContextImpl createNewGlobalContext() {
    return new GlobalInspectionContextImpl(myProject);
  }
}
