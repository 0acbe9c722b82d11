// Stand-in for the host IDE's class; holds only the members this project calls.
// The event dispatch thread is AWT's (headless in the build); pooled threads are daemons.
package com.intellij.openapi.application;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.intellij.util.ExceptionUtil;

public class Application {
  private final ExecutorService myPool = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "ApplicationImpl pooled thread");
    thread.setDaemon(true);
    return thread;
  });

  public Future<?> executeOnPooledThread(Runnable action) {
    return myPool.submit(action);
  }

  public boolean isDispatchThread() {
    return EventQueue.isDispatchThread();
  }

  /** Runs the action on the event dispatch thread and waits for it; a failure is rethrown here. */
  public void invokeAndWait(Runnable action) {
    if (isDispatchThread()) {
      action.run();
      return;
    }
    try {
      EventQueue.invokeAndWait(action);
    }
    catch (InvocationTargetException e) {
      ExceptionUtil.rethrow(e.getCause());
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** The stand-in has no read-write lock: the action runs on the calling thread. */
  public void runReadAction(Runnable action) {
    action.run();
  }

  public void runWriteAction(Runnable action) {
    action.run();
  }

  public void invokeLater(Runnable action) {
    EventQueue.invokeLater(action);
  }
}
