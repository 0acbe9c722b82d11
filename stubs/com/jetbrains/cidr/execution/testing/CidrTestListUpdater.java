// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution.testing;

public class CidrTestListUpdater {
  private static volatile Boolean ourSchedulingDisabledInTests;

  /** True stops the background updates of the test list; null goes back to the default. */
  public static void setSchedulingDisabledInTests(Boolean disabled) {
    ourSchedulingDisabledInTests = disabled;
  }
}
