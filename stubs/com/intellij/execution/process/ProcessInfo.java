// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.execution.process;

public class ProcessInfo {
  private final int myPid;
  private final String myCommandLine;
  private final String myExecutableName;
  private final String myArgs;

  public ProcessInfo(int pid, String commandLine, String executableName, String args) {
    myPid = pid;
    myCommandLine = commandLine;
    myExecutableName = executableName;
    myArgs = args;
  }

  public int getPid() {
    return myPid;
  }

  public String getCommandLine() {
    return myCommandLine;
  }

  public String getExecutableName() {
    return myExecutableName;
  }

  @Override
  public String toString() {
    return myPid + " " + myExecutableName + " (" + myCommandLine + ") " + myArgs;
  }
}
