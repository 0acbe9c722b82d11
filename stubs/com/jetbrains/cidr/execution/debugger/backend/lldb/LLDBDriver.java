// Stand-in for the host IDE's class; holds only the members this project calls.
// The LLDB driver; see DebuggerDriver for what the stand-in drivers do.
package com.jetbrains.cidr.execution.debugger.backend.lldb;

import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;

import java.io.OutputStream;

public class LLDBDriver extends DebuggerDriver {
  public LLDBDriver(Handler handler, DebuggerDriverConfiguration configuration) {
    super(handler, configuration);
  }

  /** The stand-in runs no LLDB, so it has no version. */
  public ToolVersion getLLDBVersion() {
    return null;
  }

  /** The stream the driver writes the target's input to; released once the debugger has ended. */
  public OutputStream getProcessInputInternalStream() {
    return getProcessInput();
  }
}
