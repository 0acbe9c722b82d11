// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution.debugger.breakpoints;

import com.intellij.xdebugger.breakpoints.XBreakpointType;

public class CidrSymbolicBreakpointType extends XBreakpointType<CidrSymbolicBreakpointType.Properties> {
  /** The functions whose names match the pattern; the stand-in debuggers stop in none. */
  public static class Properties extends CidrBreakpointProperties {
    public void setSymbolPattern(String pattern) {
    }
  }
}
