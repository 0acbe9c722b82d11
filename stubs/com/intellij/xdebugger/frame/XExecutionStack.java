// Stand-in for the host IDE's class; holds only the members this project calls.
// A thread of a paused session; the stand-in sessions never pause, so there are none.
package com.intellij.xdebugger.frame;

public abstract class XExecutionStack {
  private final String myDisplayName;

  protected XExecutionStack(String displayName) {
    myDisplayName = displayName;
  }

  public String getDisplayName() {
    return myDisplayName;
  }
}
