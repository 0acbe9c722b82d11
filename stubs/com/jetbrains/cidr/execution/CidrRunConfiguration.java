// Stand-in for the host IDE's class; holds only the members this project calls.
// Runs an executable in its folder with the program parameters. The type parameters, the host's build configuration
// and target types, are not used by the stand-in.
package com.jetbrains.cidr.execution;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class CidrRunConfiguration<BUILD_CONFIGURATION, TARGET> implements RunConfiguration {
  private final String myExecutablePath;
  private String myName;
  private String myProgramParameters;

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

  public GeneralCommandLine createCommandLine() {
    GeneralCommandLine commandLine = new GeneralCommandLine().withCharset(StandardCharsets.UTF_8);
    commandLine.setExePath(myExecutablePath);
    commandLine.withWorkDirectory(new File(myExecutablePath).getParent());
    if (myProgramParameters != null) commandLine.addParameters(ParametersList.parse(myProgramParameters));
    return commandLine;
  }
}
