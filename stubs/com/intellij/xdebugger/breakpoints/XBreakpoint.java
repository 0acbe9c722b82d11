// Stand-in for the host IDE's class; holds only the members this project calls.
// A breakpoint of a type, with the type's properties.
package com.intellij.xdebugger.breakpoints;

public class XBreakpoint<P> {
  private final XBreakpointType<P> myType;
  private final P myProperties;

  XBreakpoint(XBreakpointType<P> type, P properties) {
    myType = type;
    myProperties = properties;
  }

  public XBreakpointType<P> getType() {
    return myType;
  }

  public P getProperties() {
    return myProperties;
  }

  /** The stand-in debuggers stop at no breakpoint, so a condition changes nothing. */
  public void setCondition(String condition) {
  }
}
