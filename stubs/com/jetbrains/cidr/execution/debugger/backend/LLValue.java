// Stand-in for the host IDE's class; holds only the members this project calls.
// A value of a stopped program; the stand-in debugger stops nowhere, so it makes none.
package com.jetbrains.cidr.execution.debugger.backend;

public final class LLValue {
  public enum TypeClass { CLASS_STRUCT }

  private final String myName;
  private final String myType;
  private final TypeClass myTypeClass;

  public LLValue(String name, String type, TypeClass typeClass) {
    myName = name;
    myType = type;
    myTypeClass = typeClass;
  }

  public String getName() {
    return myName;
  }

  public String getType() {
    return myType;
  }

  public TypeClass getTypeClass() {
    return myTypeClass;
  }

  @Override
  public String toString() {
    return myType + " " + myName;
  }
}
