// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.progress;

/**
 * Here start leaves isRunning false, unlike the IDE's EmptyProgressIndicator, which tracks it.
 */
public class EmptyProgressIndicator implements ProgressIndicator {
  private volatile boolean myCanceled;

  @Override
  public void cancel() {
    myCanceled = true;
  }

  @Override
  public boolean isCanceled() {
    return myCanceled;
  }
}
