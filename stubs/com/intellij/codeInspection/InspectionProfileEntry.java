// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInspection;

public abstract class InspectionProfileEntry {
  /** The name the profile knows the inspection by: its class's, less an "Inspection" ending. */
  public String getShortName() {
    String name = getClass().getSimpleName();
    return name.endsWith("Inspection") ? name.substring(0, name.length() - "Inspection".length()) : name;
  }
}
