// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.execution.process;

public final class OSProcessUtil {
  public static int getProcessID(Process process) {
    return (int)process.pid();
  }
}
