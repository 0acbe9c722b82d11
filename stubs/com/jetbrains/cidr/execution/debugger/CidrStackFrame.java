// Stand-in for the host IDE's class; holds only the members this project calls.
// A frame of a paused session; the stand-in sessions never pause, so there are none.
package com.jetbrains.cidr.execution.debugger;

import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XStackFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;

public class CidrStackFrame extends XStackFrame {
  /** The point where ThrowInTest can make a frame fail. */
  public static final String THROW_ON_VARIABLES_COLLECTION = "variables collection";

  private final LLThread myThread;
  private final LLFrame myFrame;

  public CidrStackFrame(LLThread thread, LLFrame frame) {
    myThread = thread;
    myFrame = frame;
  }

  public LLThread getThread() {
    return myThread;
  }

  public LLFrame getFrame() {
    return myFrame;
  }

  public boolean hasSourceFile() {
    // getSourcePosition stays XStackFrame's null, so always false, unlike the IDE's.
    return getSourcePosition() != null;
  }

  /** The frame's position in the disassembly; the stand-in shows no disassembly. */
  public XSourcePosition getDisasmPosition() {
    return null;
  }

  @Override
  public String toString() {
    return myFrame.toString();
  }
}
