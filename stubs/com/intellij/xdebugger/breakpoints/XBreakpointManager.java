// Stand-in for the host IDE's class; holds only the members this project calls.
// The line breakpoints of a project.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XBreakpointManager {
  private final List<XLineBreakpoint<?>> myBreakpoints = new CopyOnWriteArrayList<>();

  public XLineBreakpoint<?>[] getAllBreakpoints() {
    return myBreakpoints.toArray(new XLineBreakpoint<?>[0]);
  }

  public XLineBreakpoint<?> addLineBreakpoint(VirtualFile file, int line) {
    XLineBreakpoint<?> breakpoint = new XLineBreakpoint<>(file, line);
    myBreakpoints.add(breakpoint);
    return breakpoint;
  }

  public XLineBreakpoint<?> findBreakpointAtLine(VirtualFile file, int line) {
    return myBreakpoints.stream().filter(each -> each.isAt(file, line)).findFirst().orElse(null);
  }

  public void removeBreakpoint(XLineBreakpoint<?> breakpoint) {
    myBreakpoints.remove(breakpoint);
  }
}
