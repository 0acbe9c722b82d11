// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution;

/** A target by name. */
public class BuildTargetData {
  public final String targetName;

  public BuildTargetData(String targetName) {
    this.targetName = targetName;
  }
}
