// Stand-in for the host IDE's class; holds only the members this project calls.
// The project's current debug profile; with debug profiles disabled there is none, so there is no state to clear.
package com.intellij.cidr.debugger.profiles;

import com.intellij.openapi.project.Project;

public final class CidrCurrentDebugProfileService {
  public static CidrCurrentDebugProfileService getInstance(Project project) {
    return project.getService(CidrCurrentDebugProfileService.class);
  }

  public void clearState() {
  }
}
