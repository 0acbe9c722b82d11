// Stand-in for the host IDE's class; holds only the members this project calls.
// The session of a debug process: its console shows the process's output, and its listeners hear that it stopped
// when the process ends. The stand-in debuggers stop nowhere, so a session never pauses: it has no position, it
// cannot be paused, there is nothing to resume or step, and it shows no breakpoints.
package com.intellij.xdebugger.impl;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.util.EventDispatcher;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.impl.breakpoints.CustomizedBreakpointPresentation;

public class XDebugSessionImpl implements XDebugSession {
  private final Project myProject;
  private final String mySessionName;
  private final EventDispatcher<XDebugSessionListener> myDispatcher = EventDispatcher.create(XDebugSessionListener.class);
  private final ConsoleViewImpl myConsole = new ConsoleViewImpl();
  private final XDebugProcess myDebugProcess;
  private volatile boolean myBreakpointsMuted;

  public XDebugSessionImpl(Project project, String sessionName, XDebugProcessStarter starter, XDebugSessionListener... listeners)
    throws ExecutionException {
    myProject = project;
    mySessionName = sessionName;
    for (XDebugSessionListener each : listeners) myDispatcher.addListener(each);
    myDebugProcess = starter.start(this);
    myConsole.attachToProcess(myDebugProcess.getProcessHandler());
    myDebugProcess.getProcessHandler().addProcessListener(new ProcessListener() {
      @Override
      public void processTerminated(ProcessEvent event) {
        myDispatcher.getMulticaster().sessionStopped();
      }
    });
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public XDebugProcess getDebugProcess() {
    return myDebugProcess;
  }

  @Override
  public ConsoleView getConsoleView() {
    return myConsole;
  }

  @Override
  public XSourcePosition getCurrentPosition() {
    return null;
  }

  @Override
  public void addSessionListener(XDebugSessionListener listener, Disposable parentDisposable) {
    myDispatcher.addListener(listener, parentDisposable);
  }

  @Override
  public boolean areBreakpointsMuted() {
    return myBreakpointsMuted;
  }

  @Override
  public void setBreakpointMuted(boolean muted) {
    myBreakpointsMuted = muted;
  }

  @Override
  public XStackFrame getCurrentStackFrame() {
    return null;
  }

  @Override
  public XSuspendContext getSuspendContext() {
    return null;
  }

  @Override
  public boolean isPaused() {
    return false;
  }

  public boolean isPauseActionSupported() {
    return false;
  }

  @Override
  public void pause() {
  }

  @Override
  public void resume() {
  }

  /** The session never pauses, so there is nothing to step from. */
  @Override
  public void stepInto() {
  }

  @Override
  public void forceStepInto() {
  }

  @Override
  public void stepOver(boolean ignoreBreakpoints) {
  }

  @Override
  public void stepOut() {
  }

  public CustomizedBreakpointPresentation getBreakpointPresentation(XBreakpoint<?> breakpoint) {
    return null;
  }

  /** Ends the session's process. */
  @Override
  public void stop() {
    myDebugProcess.getProcessHandler().destroyProcess();
  }

  /** The stand-in session shows no run content. */
  public RunContentDescriptor getMockRunContentDescriptorIfInitialized() {
    return null;
  }

  @Override
  public String toString() {
    return mySessionName;
  }
}
