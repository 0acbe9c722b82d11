// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.symbols.symtable.building;

import com.intellij.openapi.diagnostic.Logger;

public class OCBuildingActivityProgressIndicator {
  /** The stand-in builds nothing, so it has no statistics to log. */
  public static void logStats(Logger logger) {
  }
}
