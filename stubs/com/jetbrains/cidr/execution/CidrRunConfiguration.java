// Stand-in for the host IDE's class; holds only the members this project calls.
// A run configuration that runs a target of a product: it keeps its settings in memory, and a clone shares none
// that can change. What a new configuration gets by default (onNewConfigurationCreated) is the product's subclass's.
// Its command line runs the executable with the program parameters and environment, in the working directory, or
// in the executable's folder when none is set, its input and output redirected to files if asked.
package com.jetbrains.cidr.execution;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CidrRunConfiguration<BC extends CidrBuildConfiguration, TARGET extends CidrBuildTarget<BC>> implements RunConfiguration, Cloneable {
  private String myExecutablePath;
  private String myName;
  private BuildTargetAndConfigurationData myTargetAndConfigurationData = new BuildTargetAndConfigurationData(null, null, null);
  private Map<String, String> myEnvs = Map.of();
  private String myProgramParameters;
  private String myWorkingDirectory;
  private String myInputPath;
  private String myOutputPath;

  protected CidrRunConfiguration(String name) {
    myName = name;
  }

  public CidrRunConfiguration(String name, String executablePath) {
    this(name);
    myExecutablePath = executablePath;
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

  /** The environment variables, to set one at a time. */
  public EnvironmentVariables getEnvironmentVariables() {
    return (name, value) -> {
      Map<String, String> envs = new LinkedHashMap<>(myEnvs);
      envs.put(name, value);
      setEnvs(envs);
    };
  }

  public CidrRunConfiguration<BC, TARGET> withParameters(String parameters) {
    setProgramParameters(parameters);
    return this;
  }

  public CidrRunConfiguration<BC, TARGET> withTargetInputPath(String path) {
    myInputPath = path;
    return this;
  }

  public CidrRunConfiguration<BC, TARGET> withTargetOutputPath(String path) {
    myOutputPath = path;
    return this;
  }

  public GeneralCommandLine createCommandLine() {
    GeneralCommandLine commandLine = new GeneralCommandLine().withCharset(StandardCharsets.UTF_8);
    commandLine.setExePath(myExecutablePath);
    commandLine.withWorkDirectory(myWorkingDirectory != null ? myWorkingDirectory : new File(myExecutablePath).getParent());
    if (myProgramParameters != null) commandLine.addParameters(ParametersList.parse(myProgramParameters));
    commandLine.getEnvironment().putAll(myEnvs);
    if (myInputPath != null) commandLine.withInput(new File(myInputPath));
    if (myOutputPath != null) commandLine.withOutput(new File(myOutputPath));
    return commandLine;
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

  public interface EnvironmentVariables {
    void setEnvVariable(String name, String value);
  }
}
