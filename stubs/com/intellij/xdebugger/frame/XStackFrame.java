// Stand-in for the host IDE's class; holds only the members this project calls.
// A frame of a paused session; the stand-in sessions never pause, so there are none.
package com.intellij.xdebugger.frame;

public abstract class XStackFrame {
}
