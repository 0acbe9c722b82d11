// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.platform.debugger.impl.ui;

import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionProxy;

public final class XDebuggerEntityConverter {
  public static XDebugSessionProxy asProxy(XDebugSession session) {
    return session::getProject;
  }
}
