// Stand-in for the host IDE's class; holds only the members this project calls.
// Listeners hear that notification starts, the process's text, and its end; a handler counts as ended before they hear of
// the end, and a wait ends once they have heard of it.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ProcessHandler {
  private final List<ProcessListener> myListeners = new CopyOnWriteArrayList<>();
  private final AtomicBoolean myStarted = new AtomicBoolean();
  private final AtomicBoolean myEnded = new AtomicBoolean();
  private volatile boolean myDestroying;
  private final CountDownLatch myTerminated = new CountDownLatch(1);

  public void addProcessListener(ProcessListener listener) {
    myListeners.add(listener);
  }

  /** Tells the listeners that notification starts; only the first call does. */
  public void startNotify() {
    if (!myStarted.compareAndSet(false, true)) return;
    for (ProcessListener each : myListeners) each.startNotified(new ProcessEvent(this));
  }

  /**
   * This destroys at once and on every call, unlike the IDE, which destroys only once and not
   * before startNotify.
   */
  public void destroyProcess() {
    myDestroying = true;
    destroyProcessImpl();
  }

  /** Whether it is being destroyed and has not ended yet. */
  public boolean isProcessTerminating() {
    return myDestroying && !isProcessTerminated();
  }

  protected abstract void destroyProcessImpl();

  public boolean isProcessTerminated() {
    return myEnded.get();
  }

  /** Waits for the end; false when it has not come in time. */
  public boolean waitFor(long timeoutMillis) {
    try {
      return myTerminated.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  public void notifyTextAvailable(String text, Key<?> outputType) {
    for (ProcessListener each : myListeners) each.onTextAvailable(new ProcessEvent(this, text), outputType);
  }

  /** Counts as ended and tells the listeners so, once, then ends the waits. */
  protected void notifyProcessTerminated(int exitCode) {
    if (!myEnded.compareAndSet(false, true)) return;
    for (ProcessListener each : myListeners) each.processTerminated(new ProcessEvent(this, exitCode));
    myTerminated.countDown();
  }
}
