// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

public interface XDebugSession {
  Project getProject();

  XDebugProcess getDebugProcess();

  ConsoleView getConsoleView();

  /** Where the session is paused; null while it runs. */
  XSourcePosition getCurrentPosition();

  void addSessionListener(XDebugSessionListener listener, Disposable parentDisposable);

  boolean areBreakpointsMuted();

  void setBreakpointMuted(boolean muted);

  void resume();

  void stepOver(boolean ignoreBreakpoints);

  void stepInto();

  void stepOut();

  void stop();
}
