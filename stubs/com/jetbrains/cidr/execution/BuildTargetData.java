// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution;

/** A target by name, in the project of the name. */
public class BuildTargetData {
  public final String projectName;
  public final String targetName;

  public BuildTargetData(String projectName, String targetName) {
    this.projectName = projectName;
    this.targetName = targetName;
  }
}
