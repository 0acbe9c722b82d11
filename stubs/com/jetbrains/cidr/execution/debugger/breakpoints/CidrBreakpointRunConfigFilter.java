// Stand-in for the host IDE's class; holds only the members this project calls.
// Limits a breakpoint to the run configurations whose name matches a pattern.
package com.jetbrains.cidr.execution.debugger.breakpoints;

public interface CidrBreakpointRunConfigFilter {
  void setRunConfigFilterEnabled(boolean enabled);

  void setRunConfigPattern(String pattern);
}
