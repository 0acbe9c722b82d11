// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution.debugger.breakpoints;

import com.intellij.xdebugger.breakpoints.XBreakpointType;

public class CidrExceptionBreakpointType extends XBreakpointType<CidrExceptionBreakpointType.Properties> {
  /** Which exceptions stop the program where they are thrown, and which where they are caught; null for none. */
  public static class Properties extends CidrBreakpointProperties {
    public enum Type {ANY_EXCEPTION, OBJC_EXCEPTION}

    public Properties(Type throwOn, Type catchOn) {
    }
  }
}
