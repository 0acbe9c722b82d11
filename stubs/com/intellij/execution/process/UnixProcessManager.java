// Stand-in for the host IDE's class; holds only the members this project calls.
// Sends signals with the system's kill command.
package com.intellij.execution.process;

import java.io.IOException;

public final class UnixProcessManager {
  public static final int SIGKILL = 9;

  /** Sends the signal to the process; kill's exit code, or -1 when it cannot run. */
  public static int sendSignal(int pid, int signal) {
    try {
      return new ProcessBuilder("kill", "-" + signal, String.valueOf(pid)).inheritIO().start().waitFor();
    }
    catch (IOException e) {
      return -1;
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return -1;
    }
  }
}
