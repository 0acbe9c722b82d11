// Stand-in for the host IDE's class; holds only the members this project calls.
// The breakpoints of a project.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XBreakpointManager {
  private final List<XBreakpoint<?>> myBreakpoints = new CopyOnWriteArrayList<>();

  public XBreakpoint<?>[] getAllBreakpoints() {
    return myBreakpoints.toArray(new XBreakpoint<?>[0]);
  }

  public <P> XLineBreakpoint<P> addLineBreakpoint(XLineBreakpointType<P> type, VirtualFile file, int line, P properties) {
    XLineBreakpoint<P> breakpoint = new XLineBreakpoint<>(file, line, properties);
    myBreakpoints.add(breakpoint);
    return breakpoint;
  }

  public <P> XBreakpoint<P> addBreakpoint(XBreakpointType<P> type, P properties) {
    XBreakpoint<P> breakpoint = new XBreakpoint<>(properties);
    myBreakpoints.add(breakpoint);
    return breakpoint;
  }

  /**
   * Matches a line breakpoint of any type, since it takes no type; the IDE's manager also requires
   * the given type.
   */
  public XLineBreakpoint<?> findBreakpointAtLine(VirtualFile file, int line) {
    for (XBreakpoint<?> each : myBreakpoints) {
      if (each instanceof XLineBreakpoint<?> lineBreakpoint && lineBreakpoint.isAt(file, line)) return lineBreakpoint;
    }
    return null;
  }

  public void removeBreakpoint(XBreakpoint<?> breakpoint) {
    myBreakpoints.remove(breakpoint);
  }
}
