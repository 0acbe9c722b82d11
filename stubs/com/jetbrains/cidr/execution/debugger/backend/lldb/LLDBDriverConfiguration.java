// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution.debugger.backend.lldb;

import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;

public class LLDBDriverConfiguration extends DebuggerDriverConfiguration {
  @Override
  public DebuggerDriver createDriver(DebuggerDriver.Handler handler, ArchitectureType architectureType) {
    return new LLDBDriver(handler, this);
  }
}
