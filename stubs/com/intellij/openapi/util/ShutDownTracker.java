// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.util;

public final class ShutDownTracker {
  private static final ShutDownTracker INSTANCE = new ShutDownTracker();

  public static ShutDownTracker getInstance() {
    return INSTANCE;
  }

  /**
   * Each task is its own JVM hook, so tasks run concurrently in no order; the IDE runs them one by
   * one.
   */
  public void registerShutdownTask(Runnable task) {
    Runtime.getRuntime().addShutdownHook(new Thread(task, "Shutdown task"));
  }
}
