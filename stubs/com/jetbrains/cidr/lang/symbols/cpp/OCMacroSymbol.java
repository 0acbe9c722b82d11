// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.symbols.cpp;

import com.jetbrains.cidr.lang.symbols.OCSymbol;

/** A macro; it prints as its definition, "#define NAME" with the replacement after a space if it has one. */
public class OCMacroSymbol implements OCSymbol {
  private final String myName;
  private final String mySubstitution;

  public OCMacroSymbol(String name, String substitution) {
    myName = name;
    mySubstitution = substitution;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return "#define " + myName + (mySubstitution == null ? "" : " " + mySubstitution);
  }
}
