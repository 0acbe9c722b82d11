// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.modulemap;

public final class AllowedModules {
  /** The stand-in keeps no module maps, so they never ask for a rebuild. */
  public static boolean isRebuildRequired() {
    return false;
  }
}
