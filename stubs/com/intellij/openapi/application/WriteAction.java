// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in has no read/write lock: the action runs on the calling thread.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;

public final class WriteAction {
  public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
    action.run();
  }

  public static <E extends Throwable> void runAndWait(ThrowableRunnable<E> action) throws E {
    action.run();
  }

  public static <T, E extends Throwable> T computeAndWait(ThrowableComputable<T, E> action) throws E {
    return action.compute();
  }
}
