// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.progress.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;

import java.util.concurrent.Future;

public class CoreProgressManager extends ProgressManager {
  /** Runs the task on a pooled thread with an indicator of its own. */
  public Future<?> runProcessWithProgressAsynchronously(Task.Backgroundable task) {
    ProgressIndicator indicator = new EmptyProgressIndicator();
    return ApplicationManager.getApplication().executeOnPooledThread(() -> runProcess(() -> task.run(indicator), indicator));
  }
}
