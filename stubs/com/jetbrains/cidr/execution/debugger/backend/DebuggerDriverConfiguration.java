// Stand-in for the host IDE's class; holds only the members this project calls.
// Makes the drivers of one debugger; see DebuggerDriver for what the stand-in drivers do.
package com.jetbrains.cidr.execution.debugger.backend;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.UserDataHolderBase;
import com.jetbrains.cidr.ArchitectureType;

public abstract class DebuggerDriverConfiguration extends UserDataHolderBase {
  private String myDebugProcessName = "debugger";

  public abstract DebuggerDriver createDriver(DebuggerDriver.Handler handler, ArchitectureType architectureType) throws ExecutionException;

  public String getDebugProcessName() {
    return myDebugProcessName;
  }

  public void setDebugProcessName(String name) {
    myDebugProcessName = name;
  }

  /** The stand-in drivers attach by watching the process. */
  public boolean isAttachSupported() {
    return true;
  }
}
