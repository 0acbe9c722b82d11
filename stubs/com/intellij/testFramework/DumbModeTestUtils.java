// Stand-in for the host IDE's class; holds only the members this project calls.
// An eternal dumb-mode task keeps the project's DumbService dumb until the task is ended.
package com.intellij.testFramework;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;

public final class DumbModeTestUtils {
  public static final class EternalTaskShutdownToken {
    private EternalTaskShutdownToken() {
    }
  }

  public static EternalTaskShutdownToken startEternalDumbModeTask(Project project) {
    EternalTaskShutdownToken token = new EternalTaskShutdownToken();
    DumbService.getInstance(project).dumbTaskStarted(token);
    return token;
  }

  /** The stand-in keeps no indexes, so smart mode is back as soon as no task is left. */
  public static void endEternalDumbModeTaskAndWaitForSmartMode(Project project, EternalTaskShutdownToken token) {
    DumbService.getInstance(project).dumbTaskEnded(token);
  }
}
