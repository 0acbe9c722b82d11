// Stand-in for the host IDE's class; holds only the members this project calls.
// A thread of a paused session; the stand-in sessions never pause, so there are none.
package com.jetbrains.cidr.execution.debugger;

import com.intellij.xdebugger.frame.XExecutionStack;

public abstract class CidrExecutionStack extends XExecutionStack {
  protected CidrExecutionStack(String displayName) {
    super(displayName);
  }

  @Override
  public abstract CidrStackFrame getTopFrame();
}
