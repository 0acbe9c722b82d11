// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;

public interface XDebugSession {
  Project getProject();

  XDebugProcess getDebugProcess();

  ConsoleView getConsoleView();

  /** Where the session is paused; null while it runs. */
  XSourcePosition getCurrentPosition();

  void addSessionListener(XDebugSessionListener listener, Disposable parentDisposable);

  boolean areBreakpointsMuted();

  void setBreakpointMuted(boolean muted);

  /** The frame the paused session is at; null while it runs. */
  XStackFrame getCurrentStackFrame();

  /** Where the session is paused; null while it runs. */
  XSuspendContext getSuspendContext();

  boolean isPaused();

  void pause();

  void resume();

  void stepInto();

  void forceStepInto();

  void stepOver(boolean ignoreBreakpoints);

  void stepOut();

  void stop();
}
