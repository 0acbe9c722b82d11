// Stand-in for the host IDE's class; holds only the members this project calls.
// Where a session is paused; the stand-in sessions never pause, so there are none.
package com.jetbrains.cidr.execution.debugger;

import com.intellij.xdebugger.frame.XSuspendContext;

public abstract class CidrSuspendContext extends XSuspendContext {
  @Override
  public abstract CidrExecutionStack getActiveExecutionStack();
}
