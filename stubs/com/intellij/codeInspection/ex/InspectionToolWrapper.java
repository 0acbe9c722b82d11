// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.InspectionProfileEntry;

public abstract class InspectionToolWrapper<T extends InspectionProfileEntry, E> {
  public abstract T getTool();

  public String getShortName() {
    return getTool().getShortName();
  }
}
