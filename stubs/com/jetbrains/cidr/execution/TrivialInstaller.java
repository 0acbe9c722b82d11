// Stand-in for the host IDE's class; holds only the members this project calls.
// The program runs where it is: its command line is the one given.
package com.jetbrains.cidr.execution;

import com.intellij.execution.configurations.GeneralCommandLine;

public class TrivialInstaller implements Installer {
  private final GeneralCommandLine myCommandLine;

  public TrivialInstaller(GeneralCommandLine commandLine) {
    myCommandLine = commandLine;
  }

  @Override
  public GeneralCommandLine install() {
    return myCommandLine;
  }
}
