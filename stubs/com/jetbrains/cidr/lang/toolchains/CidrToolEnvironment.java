// Stand-in for the host IDE's class; holds only the members this project calls.
// The local environment: its tools see this machine's paths. An environment whose tools see other paths (a container,
// a remote host) overrides both conversions.
package com.jetbrains.cidr.lang.toolchains;

public class CidrToolEnvironment {
  public String toEnvPath(String localPath) {
    return localPath;
  }

  public String toLocalPath(String envPath) {
    return envPath;
  }
}
