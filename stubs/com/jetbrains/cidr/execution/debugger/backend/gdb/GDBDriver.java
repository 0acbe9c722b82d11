// Stand-in for the host IDE's class; holds only the members this project calls.
// The GDB driver; see DebuggerDriver for what the stand-in drivers do.
package com.jetbrains.cidr.execution.debugger.backend.gdb;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.Version;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;

public class GDBDriver extends DebuggerDriver {
  public GDBDriver(Handler handler, DebuggerDriverConfiguration configuration) {
    super(handler, configuration);
  }

  /** The stand-in runs no GDB, so it has no version. */
  public Version getGdbVersion() {
    return null;
  }

  public String interruptAndExecuteConsole(String command) throws ExecutionException {
    throw new DebuggerCommandException("The stand-in GDB driver runs no GDB, so it has no console");
  }
}
