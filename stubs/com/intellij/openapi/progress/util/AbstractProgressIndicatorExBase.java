// Stand-in for the host IDE's class; holds only the members this project calls.
// An indicator that keeps its text, fraction, and whether it runs and is canceled; it always shows a fraction.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.EmptyProgressIndicator;

public class AbstractProgressIndicatorExBase extends EmptyProgressIndicator {
  private volatile String myText = "";
  private volatile double myFraction;
  private volatile boolean myRunning;

  @Override
  public void start() {
    myRunning = true;
  }

  @Override
  public void stop() {
    myRunning = false;
  }

  @Override
  public boolean isRunning() {
    return myRunning;
  }

  @Override
  public void setText(String text) {
    myText = text;
  }

  public String getText() {
    return myText;
  }

  @Override
  public void setFraction(double fraction) {
    myFraction = fraction;
  }

  public double getFraction() {
    return myFraction;
  }

  public boolean isIndeterminate() {
    return false;
  }
}
