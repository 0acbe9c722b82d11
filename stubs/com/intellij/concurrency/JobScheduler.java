// Stand-in for the host IDE's class; holds only the members this project calls.
// The scheduler is the JDK's, on one daemon thread.
package com.intellij.concurrency;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class JobScheduler {
  private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "JobScheduler");
    thread.setDaemon(true);
    return thread;
  });

  public static ScheduledExecutorService getScheduler() {
    return SCHEDULER;
  }
}
