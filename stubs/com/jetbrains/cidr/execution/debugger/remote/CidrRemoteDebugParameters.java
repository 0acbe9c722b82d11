// Stand-in for the host IDE's class; holds only the members this project calls.
// How to reach a remote target; the stand-in debugger connects to none.
package com.jetbrains.cidr.execution.debugger.remote;

public final class CidrRemoteDebugParameters {
  public CidrRemoteDebugParameters(String connection, String symbolFile, String sysroot) {
  }
}
