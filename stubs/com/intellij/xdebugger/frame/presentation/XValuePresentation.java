// Stand-in for the host IDE's class; holds only the members this project calls.
// How a value shows in a debugger tree: its type and its text, after its name and a separator.
package com.intellij.xdebugger.frame.presentation;

public class XValuePresentation {
  private final String myType;
  private final String myValue;

  public XValuePresentation(String type, String value) {
    myType = type;
    myValue = value;
  }

  public String getType() {
    return myType;
  }

  public String getValue() {
    return myValue;
  }

  public String getSeparator() {
    return " = ";
  }
}
