// Stand-in for the host IDE's class; holds only the members this project calls.
// Nothing in this project asks the manager back what it marked.
package com.jetbrains.cidr.project.workspace;

import com.intellij.openapi.project.Project;

public class CidrWorkspaceManager {
  public static CidrWorkspaceManager getInstance(Project project) {
    return project.getService(CidrWorkspaceManager.class);
  }

  /**
   * Records nothing here, unlike the IDE's manager, which keeps the state it is told of.
   */
  public void markInitialized(CidrWorkspace workspace) {
  }

  public void markLoaded(CidrWorkspace workspace) {
  }
}
