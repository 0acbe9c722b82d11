// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.progress;

import com.intellij.openapi.progress.impl.CoreProgressManager;

public abstract class ProgressManager {
  static final ThreadLocal<ProgressIndicator> CURRENT = new ThreadLocal<>();
  private static final ProgressManager INSTANCE = new CoreProgressManager();

  public static ProgressManager getInstance() {
    return INSTANCE;
  }

  /** Runs the process on this thread with the indicator as the thread's current one. */
  public void runProcess(Runnable process, ProgressIndicator indicator) {
    ProgressIndicator previous = CURRENT.get();
    CURRENT.set(indicator);
    try {
      process.run();
    }
    finally {
      CURRENT.set(previous);
    }
  }
}
