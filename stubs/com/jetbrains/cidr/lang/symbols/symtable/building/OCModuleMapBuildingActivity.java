// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in language engine reads no module maps, so there are none to build.
package com.jetbrains.cidr.lang.symbols.symtable.building;

import com.intellij.openapi.project.Project;

public class OCModuleMapBuildingActivity {
  public static void rebuildModuleMaps(Project project) {
  }
}
