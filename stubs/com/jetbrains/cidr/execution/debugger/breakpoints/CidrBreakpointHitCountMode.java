// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution.debugger.breakpoints;

public enum CidrBreakpointHitCountMode {
  EqualTo, GreaterThanOrEqualTo, MultipleOf
}
