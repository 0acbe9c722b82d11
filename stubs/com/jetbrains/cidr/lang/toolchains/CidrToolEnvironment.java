// Stand-in for the host IDE's class; holds only the members this project calls.
// The environment of this machine: its command lines run as they are, and its tools see this machine's paths. An
// environment whose tools see other paths (a container, a remote host) overrides both conversions.
package com.jetbrains.cidr.lang.toolchains;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.jetbrains.cidr.system.HostMachine;
import com.jetbrains.cidr.system.LocalHost;

public class CidrToolEnvironment {
  public enum PrepareFor { RUN }

  public HostMachine getHostMachine() {
    return LocalHost.INSTANCE;
  }

  /** This machine's command lines need nothing added to run. */
  public void prepare(GeneralCommandLine commandLine, PrepareFor purpose) {
  }

  public String toEnvPath(String localPath) {
    return localPath;
  }

  public String toLocalPath(String envPath) {
    return envPath;
  }
}
