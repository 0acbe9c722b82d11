// Stand-in for the host IDE's class; holds only the members this project calls.
// The properties the debugger's breakpoints share. The stand-in debuggers stop at no breakpoint, so the run
// configuration filter changes nothing.
package com.jetbrains.cidr.execution.debugger.breakpoints;

public class CidrBreakpointProperties implements CidrBreakpointRunConfigFilter {
  @Override
  public void setRunConfigFilterEnabled(boolean enabled) {
  }

  @Override
  public void setRunConfigPattern(String pattern) {
  }
}
