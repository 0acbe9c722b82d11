// Stand-in for the host IDE's class; holds only the members this project calls.
// Runs an executable in its folder with the program parameters and environment variables, its input and output
// redirected to files if asked. The type parameters, the host's build configuration and target types, are not used by
// the stand-in.
package com.jetbrains.cidr.execution;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class CidrRunConfiguration<BUILD_CONFIGURATION, TARGET> implements RunConfiguration {
  private final String myExecutablePath;
  private String myName;
  private String myProgramParameters;
  private final EnvironmentVariables myEnvironmentVariables = new EnvironmentVariables();
  private String myInputPath;
  private String myOutputPath;

  public CidrRunConfiguration(String name, String executablePath) {
    myName = name;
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

  public void setProgramParameters(String parameters) {
    myProgramParameters = parameters;
  }

  public CidrRunConfiguration<BUILD_CONFIGURATION, TARGET> withParameters(String parameters) {
    setProgramParameters(parameters);
    return this;
  }

  public CidrRunConfiguration<BUILD_CONFIGURATION, TARGET> withTargetInputPath(String path) {
    myInputPath = path;
    return this;
  }

  public CidrRunConfiguration<BUILD_CONFIGURATION, TARGET> withTargetOutputPath(String path) {
    myOutputPath = path;
    return this;
  }

  public EnvironmentVariables getEnvironmentVariables() {
    return myEnvironmentVariables;
  }

  public GeneralCommandLine createCommandLine() {
    GeneralCommandLine commandLine = new GeneralCommandLine().withCharset(StandardCharsets.UTF_8);
    commandLine.setExePath(myExecutablePath);
    commandLine.withWorkDirectory(new File(myExecutablePath).getParent());
    if (myProgramParameters != null) commandLine.addParameters(ParametersList.parse(myProgramParameters));
    commandLine.getEnvironment().putAll(myEnvironmentVariables.myVariables);
    if (myInputPath != null) commandLine.withInput(new File(myInputPath));
    if (myOutputPath != null) commandLine.withOutput(new File(myOutputPath));
    return commandLine;
  }

  public static final class EnvironmentVariables {
    private final Map<String, String> myVariables = new LinkedHashMap<>();

    public void setEnvVariable(String name, String value) {
      myVariables.put(name, value);
    }
  }
}
