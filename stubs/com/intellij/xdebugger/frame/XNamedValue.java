// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger.frame;

public abstract class XNamedValue extends XValue {
  private final String myName;

  protected XNamedValue(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }
}
