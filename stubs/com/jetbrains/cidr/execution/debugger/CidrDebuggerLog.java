// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.diagnostic.Logger;

public final class CidrDebuggerLog {
  public static final Logger LOG = Logger.getInstance(CidrDebuggerLog.class);
}
