// Stand-in for the host IDE's class; holds only the members this project calls.
// The data of a value; the stand-in debugger has no values, so it makes none.
package com.jetbrains.cidr.execution.debugger.backend;

public final class LLValueData {
  private final String myValue;
  private final String myPresentableValue;
  private final boolean myMayHaveChildren;
  private final String myDescription;
  private final boolean myRichDescription;

  public LLValueData(String value, String presentableValue, boolean mayHaveChildren, String description, boolean richDescription) {
    myValue = value;
    myPresentableValue = presentableValue;
    myMayHaveChildren = mayHaveChildren;
    myDescription = description;
    myRichDescription = richDescription;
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

  public String getDescription() {
    return myDescription;
  }

  /** Whether the description is in the renderers' rich markup. */
  public boolean isRichDescription() {
    return myRichDescription;
  }

  @Override
  public String toString() {
    return myPresentableValue;
  }
}
