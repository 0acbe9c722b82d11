// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger;

import com.intellij.execution.process.ProcessHandler;

public abstract class XDebugProcess {
  private final XDebugSession mySession;

  protected XDebugProcess(XDebugSession session) {
    mySession = session;
  }

  public XDebugSession getSession() {
    return mySession;
  }

  public abstract ProcessHandler getProcessHandler();

  /** What shows positions that have no source; null when the process shows none. */
  public XAlternativeSourceHandler getAlternativeSourceHandler() {
    return null;
  }
}
