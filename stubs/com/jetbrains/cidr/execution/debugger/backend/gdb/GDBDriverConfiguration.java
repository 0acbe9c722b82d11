// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution.debugger.backend.gdb;

import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;

public class GDBDriverConfiguration extends DebuggerDriverConfiguration {
  @Override
  public DebuggerDriver createDriver(DebuggerDriver.Handler handler, ArchitectureType architectureType) {
    return new GDBDriver(handler, this);
  }

  /** The stand-in runs no GDB, so it knows no GDB version. */
  public int getMajorVersion() {
    throw new UnsupportedOperationException("The stand-in GDB driver runs no GDB, so it has no version");
  }
}
