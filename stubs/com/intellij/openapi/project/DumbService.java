// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in keeps no indexes, so the project is never in dumb mode.
package com.intellij.openapi.project;

public class DumbService {
  public static DumbService getInstance(Project project) {
    return project.getService(DumbService.class);
  }

  public void runReadActionInSmartMode(Runnable runnable) {
    runnable.run();
  }
}
