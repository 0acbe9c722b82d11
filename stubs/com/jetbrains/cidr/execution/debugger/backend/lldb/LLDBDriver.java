// Stand-in for the host IDE's class; holds only the members this project calls.
// The LLDB driver; see DebuggerDriver for what the stand-in drivers do.
package com.jetbrains.cidr.execution.debugger.backend.lldb;

import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;

public class LLDBDriver extends DebuggerDriver {
  public LLDBDriver(Handler handler, DebuggerDriverConfiguration configuration) {
    super(handler, configuration);
  }
}
