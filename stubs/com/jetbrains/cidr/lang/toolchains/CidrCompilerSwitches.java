// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.toolchains;

import java.util.List;

public class CidrCompilerSwitches {
  private final List<String> mySwitches;

  public CidrCompilerSwitches(List<String> switches) {
    mySwitches = List.copyOf(switches);
  }

  public List<String> getList() {
    return mySwitches;
  }

  @Override
  public String toString() {
    return String.join(" ", mySwitches);
  }
}
