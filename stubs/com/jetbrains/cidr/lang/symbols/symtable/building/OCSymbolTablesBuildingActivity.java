// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in builds no symbol tables, so it is never building and a rebuild has nothing to do.
package com.jetbrains.cidr.lang.symbols.symtable.building;

import com.intellij.openapi.project.Project;

public class OCSymbolTablesBuildingActivity {
  public static OCSymbolTablesBuildingActivity getInstance(Project project) {
    return project.getService(OCSymbolTablesBuildingActivity.class);
  }

  public boolean isBuilding() {
    return false;
  }

  public void rebuildSymbols() {
  }
}
