// Stand-in for the host IDE's class; holds only the members this project calls.
// Where a session is paused; the stand-in sessions never pause, so there are none.
package com.intellij.xdebugger.frame;

public abstract class XSuspendContext {
  public abstract XExecutionStack getActiveExecutionStack();
}
