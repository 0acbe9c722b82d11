// Stand-in for the host IDE's class; holds only the members this project calls.
// A run configuration that runs a target of a product: it keeps its settings in memory, and a clone shares none
// that can change. What a new configuration gets by default (onNewConfigurationCreated) is the product's subclass's.
package com.jetbrains.cidr.execution;

import com.intellij.execution.configurations.RunConfiguration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CidrRunConfiguration<BC extends CidrBuildConfiguration, TARGET extends CidrBuildTarget<BC>> implements RunConfiguration, Cloneable {
  private String myName;
  private BuildTargetAndConfigurationData myTargetAndConfigurationData = new BuildTargetAndConfigurationData(null, null, null);
  private Map<String, String> myEnvs = Map.of();
  private String myProgramParameters;
  private String myWorkingDirectory;

  protected CidrRunConfiguration(String name) {
    myName = name;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public void setName(String name) {
    myName = name;
  }

  public void onNewConfigurationCreated() {
  }

  public BuildTargetAndConfigurationData getTargetAndConfigurationData() {
    return myTargetAndConfigurationData;
  }

  public void setTargetAndConfigurationData(BuildTargetAndConfigurationData data) {
    myTargetAndConfigurationData = data;
  }

  public Map<String, String> getEnvs() {
    return myEnvs;
  }

  public void setEnvs(Map<String, String> envs) {
    myEnvs = Collections.unmodifiableMap(new LinkedHashMap<>(envs));
  }

  public String getProgramParameters() {
    return myProgramParameters;
  }

  public void setProgramParameters(String parameters) {
    myProgramParameters = parameters;
  }

  public String getWorkingDirectory() {
    return myWorkingDirectory;
  }

  public void setWorkingDirectory(String directory) {
    myWorkingDirectory = directory;
  }

  /** A copy, for a new configuration made from this one. */
  @Override
  public CidrRunConfiguration<BC, TARGET> clone() {
    try {
      @SuppressWarnings("unchecked") CidrRunConfiguration<BC, TARGET> copy = (CidrRunConfiguration<BC, TARGET>)super.clone();
      return copy;
    }
    catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
