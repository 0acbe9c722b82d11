// Stand-in for the host IDE's class; holds only the members this project calls.
// A kind of breakpoint; P is the type of its properties.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.extensions.ExtensionPointName;

public abstract class XBreakpointType<P> {
  public static final ExtensionPointName<XBreakpointType<?>> EXTENSION_POINT_NAME = new ExtensionPointName<>("com.intellij.xdebugger.breakpointType");
}
