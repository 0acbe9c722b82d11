// Stand-in for the host IDE's class; holds only the members this project calls.
// A breakpoint, with the properties of its type.
package com.intellij.xdebugger.breakpoints;

public class XBreakpoint<P> {
  private final P myProperties;

  XBreakpoint(P properties) {
    myProperties = properties;
  }

  public P getProperties() {
    return myProperties;
  }

  /** The stand-in debuggers stop at no breakpoint, so a condition changes nothing. */
  public void setCondition(String condition) {
  }
}
