// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in has no read-write lock: the action runs on the calling thread.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;

public final class ReadAction {
  public static <T, E extends Throwable> T computeBlocking(ThrowableComputable<T, E> action) throws E {
    return action.compute();
  }

  public static void runBlocking(Runnable action) {
    action.run();
  }
}
