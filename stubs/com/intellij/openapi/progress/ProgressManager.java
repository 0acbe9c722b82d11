// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.progress;

import com.intellij.openapi.progress.impl.CoreProgressManager;

public abstract class ProgressManager {
  static final ThreadLocal<ProgressIndicator> CURRENT = new ThreadLocal<>();
  private static final ProgressManager INSTANCE = new CoreProgressManager();

  public static ProgressManager getInstance() {
    return INSTANCE;
  }

  /** Throws ProcessCanceledException if the indicator of the process running on this thread is canceled. */
  public static void checkCanceled() {
    ProgressIndicator indicator = CURRENT.get();
    if (indicator != null && indicator.isCanceled()) throw new ProcessCanceledException();
  }

  /**
   * Runs the process on this thread with the indicator as the thread's current one; an indicator that is not running
   * yet is started for the process and stopped after it.
   */
  public void runProcess(Runnable process, ProgressIndicator indicator) {
    ProgressIndicator previous = CURRENT.get();
    boolean start = !indicator.isRunning();
    if (start) indicator.start();
    CURRENT.set(indicator);
    try {
      process.run();
    }
    finally {
      if (start) indicator.stop();
      CURRENT.set(previous);
    }
  }
}
