// Stand-in for the host IDE's class; holds only the members this project calls.
// A frame of a paused session; the stand-in sessions never pause, so there are none.
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XSourcePosition;

public abstract class XStackFrame {
  /** Where the frame is in the sources; null when it has no source. */
  public XSourcePosition getSourcePosition() {
    return null;
  }
}
