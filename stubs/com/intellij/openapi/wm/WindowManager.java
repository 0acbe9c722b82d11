// Stand-in for the host IDE's class; holds only the members this project calls.
// Each project has one status bar, its service.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public class WindowManager {
  private static final WindowManager INSTANCE = new WindowManager();

  public static WindowManager getInstance() {
    return INSTANCE;
  }

  public StatusBar getStatusBar(Project project) {
    return project.getService(StatusBar.class);
  }
}
