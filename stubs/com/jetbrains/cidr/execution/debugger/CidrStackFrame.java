// Stand-in for the host IDE's class; holds only the members this project calls.
// A frame of a paused session; the stand-in sessions never pause, so there are none.
package com.jetbrains.cidr.execution.debugger;

import com.intellij.xdebugger.frame.XStackFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;

public class CidrStackFrame extends XStackFrame {
  private final LLFrame myFrame;

  public CidrStackFrame(LLFrame frame) {
    myFrame = frame;
  }

  public LLFrame getFrame() {
    return myFrame;
  }

  @Override
  public String toString() {
    return myFrame.toString();
  }
}
