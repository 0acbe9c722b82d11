// Stand-in for the host IDE's class; holds only the members this project calls.
// A thread of a paused session; the stand-in sessions never pause, so there are none.
package com.intellij.xdebugger.frame;

import java.util.List;

public abstract class XExecutionStack {
  private final String myDisplayName;

  protected XExecutionStack(String displayName) {
    myDisplayName = displayName;
  }

  public String getDisplayName() {
    return myDisplayName;
  }

  public abstract XStackFrame getTopFrame();

  /** Hands the frames from the index on to the container, now or later. */
  public abstract void computeStackFrames(int firstFrameIndex, XStackFrameContainer container);

  public interface XStackFrameContainer {
    /** More frames; the last call says so, and may name the frame to select. */
    void addStackFrames(List<? extends XStackFrame> frames, XStackFrame toSelect, boolean last);

    void errorOccurred(String errorMessage);
  }
}
