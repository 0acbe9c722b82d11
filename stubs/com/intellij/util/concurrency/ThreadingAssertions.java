// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util.concurrency;

import java.awt.EventQueue;

public final class ThreadingAssertions {
  /** The stand-in has no read-write lock, so read access is always granted. */
  public static void softAssertReadAccess() {
  }

  public static void assertEventDispatchThread() {
    if (!EventQueue.isDispatchThread()) {
      throw new IllegalStateException("Access is allowed from the event dispatch thread only; current thread: " + Thread.currentThread());
    }
  }
}
