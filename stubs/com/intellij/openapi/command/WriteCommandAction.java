// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in keeps no undo history and has no lock: the action runs at once on the calling thread.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;

public final class WriteCommandAction {
  public static Builder writeCommandAction(Project project) {
    return new Builder();
  }

  public static void runWriteCommandAction(Project project, Runnable runnable) {
    runnable.run();
  }

  public static final class Builder {
    public <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
      return action.compute();
    }
  }
}
