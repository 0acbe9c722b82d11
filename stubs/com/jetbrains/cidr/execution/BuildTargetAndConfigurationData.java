// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution;

/** The target and build configuration a run configuration builds and runs; null where none is set. */
public class BuildTargetAndConfigurationData {
  public final BuildTargetData target;
  public final String configurationName;

  public BuildTargetAndConfigurationData(String projectName, String targetName, String configurationName) {
    this.target = targetName == null ? null : new BuildTargetData(targetName);
    this.configurationName = configurationName;
  }
}
