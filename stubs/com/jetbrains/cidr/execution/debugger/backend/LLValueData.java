// Stand-in for the host IDE's class; holds only the members this project calls.
// The data of a value; the stand-in debugger has no values, so it makes none.
package com.jetbrains.cidr.execution.debugger.backend;

public final class LLValueData {
  private final String myValue;
  private final String myPresentableValue;
  private final boolean myMayHaveChildren;

  public LLValueData(String value, String presentableValue, boolean mayHaveChildren) {
    myValue = value;
    myPresentableValue = presentableValue;
    myMayHaveChildren = mayHaveChildren;
  }

  public String getValue() {
    return myValue;
  }

  public String getPresentableValue() {
    return myPresentableValue;
  }

  public boolean mayHaveChildren() {
    return myMayHaveChildren;
  }

  @Override
  public String toString() {
    return myPresentableValue;
  }
}
