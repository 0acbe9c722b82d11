// Stand-in for the host IDE's class; holds only the members this project calls.
// A counter: down() adds a permit to wait for, up() releases one; waiting ends when none is left.
package com.intellij.util.concurrency;

public class Semaphore {
  private int myPermits;

  public synchronized void down() {
    myPermits++;
  }

  public synchronized void up() {
    if (myPermits > 0) myPermits--;
    notifyAll();
  }

  public synchronized void waitForUnsafe() throws InterruptedException {
    while (myPermits > 0) wait();
  }
}
