// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class XLineBreakpointType<P> extends XBreakpointType<P> {
  /** The properties of a new breakpoint at the line of the file. */
  public abstract P createBreakpointProperties(VirtualFile file, int line);
}
