// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.inspections;

public final class CidrInspectionToolProvider {
  /** The stand-in language engine has no inspections. */
  public static Class<?>[] getStandaloneInspectionClasses() {
    return new Class<?>[0];
  }
}
