// Stand-in for the host IDE's class; holds only the members this project calls.
// The process gets this JVM's environment with the command line's own on top of it. Its input and output may be files.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeneralCommandLine {
  private String myExePath;
  private File myWorkDirectory;
  private Charset myCharset = Charset.defaultCharset();
  private final ParametersList myParameters = new ParametersList();
  private final Map<String, String> myEnvironment = new LinkedHashMap<>();
  private File myInput;
  private File myOutput;

  public GeneralCommandLine withCharset(Charset charset) {
    myCharset = charset;
    return this;
  }

  public GeneralCommandLine withInput(File input) {
    myInput = input;
    return this;
  }

  public GeneralCommandLine withOutput(File output) {
    myOutput = output;
    return this;
  }

  public Charset getCharset() {
    return myCharset;
  }

  public String getExePath() {
    return myExePath;
  }

  public void setExePath(String exePath) {
    myExePath = exePath;
  }

  public GeneralCommandLine withWorkDirectory(String path) {
    myWorkDirectory = path == null ? null : new File(path);
    return this;
  }

  public void addParameter(String parameter) {
    myParameters.addAll(List.of(parameter));
  }

  public void addParameters(String... parameters) {
    myParameters.addAll(Arrays.asList(parameters));
  }

  public void addParameters(List<String> parameters) {
    myParameters.addAll(parameters);
  }

  public ParametersList getParametersList() {
    return myParameters;
  }

  public Map<String, String> getEnvironment() {
    return myEnvironment;
  }

  /** The executable and the parameters, those with white space in double quotes. */
  public String getCommandLineString() {
    StringBuilder result = new StringBuilder(myExePath);
    for (String each : myParameters.getList()) {
      result.append(' ').append(each.isEmpty() || each.chars().anyMatch(Character::isWhitespace) ? '"' + each + '"' : each);
    }
    return result.toString();
  }

  /**
   * Unlike the IDE's class, no check runs first that the work directory exists; a missing one
   * fails in ProcessBuilder.start and comes back as this ExecutionException.
   */
  public Process createProcess() throws ExecutionException {
    List<String> command = new ArrayList<>();
    command.add(myExePath);
    command.addAll(myParameters.getList());
    ProcessBuilder builder = new ProcessBuilder(command).directory(myWorkDirectory);
    builder.environment().putAll(myEnvironment);
    if (myInput != null) builder.redirectInput(myInput);
    if (myOutput != null) builder.redirectOutput(myOutput);
    try {
      return builder.start();
    }
    catch (IOException e) {
      throw new ExecutionException("Cannot run " + getCommandLineString() + ": " + e.getMessage(), e);
    }
  }
}
