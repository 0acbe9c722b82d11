// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution.testing;

public class CidrTestListUpdater {
  /** The stand-in schedules no background updates of the test list, so there is nothing to stop. */
  public static void setSchedulingDisabledInTests(Boolean disabled) {
  }
}
