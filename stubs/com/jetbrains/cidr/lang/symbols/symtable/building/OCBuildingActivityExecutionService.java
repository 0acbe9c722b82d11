// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.symbols.symtable.building;

public class OCBuildingActivityExecutionService {
  private static final OCBuildingActivityExecutionService INSTANCE = new OCBuildingActivityExecutionService();

  public static OCBuildingActivityExecutionService getInstance() {
    return INSTANCE;
  }

  /** The stand-in builds on no threads of its own. */
  public int getThreadCount() {
    return 0;
  }
}
