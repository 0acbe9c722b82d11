// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task {
  /**
   * Ignores the project and the title, unlike the IDE's Task, which keeps both.
   */
  protected Task(Project project, String title) {
  }

  public abstract void run(ProgressIndicator indicator);

  public abstract static class Backgroundable extends Task {
    protected Backgroundable(Project project, String title) {
      super(project, title);
    }
  }
}
