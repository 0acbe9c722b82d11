// Stand-in for the host IDE's class; holds only the members this project calls.
// How a session shows a breakpoint: its icon and the error that keeps it from being set.
package com.intellij.xdebugger.impl.breakpoints;

import javax.swing.Icon;

public class CustomizedBreakpointPresentation {
  private final Icon myIcon;
  private final String myErrorMessage;

  public CustomizedBreakpointPresentation(Icon icon, String errorMessage) {
    myIcon = icon;
    myErrorMessage = errorMessage;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public String getErrorMessage() {
    return myErrorMessage;
  }
}
