// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.symbols;

/** A reference to a symbol by its qualified name. */
public class OCSymbolReference {
  private final String myName;

  public OCSymbolReference(String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
