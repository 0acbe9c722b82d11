// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.testFramework;

import com.intellij.util.ExceptionUtil;
import com.intellij.util.ThrowableRunnable;

public final class RunAll {
  /** Runs every action even when some fail, then throws the first failure with the later ones suppressed. */
  public static void runAll(ThrowableRunnable<?>... actions) {
    Throwable failure = null;
    for (ThrowableRunnable<?> action : actions) {
      try {
        action.run();
      }
      catch (Throwable t) {
        if (failure == null) failure = t;
        else failure.addSuppressed(t);
      }
    }
    if (failure != null) ExceptionUtil.rethrow(failure);
  }
}
