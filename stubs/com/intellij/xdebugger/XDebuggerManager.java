// Stand-in for the host IDE's class; holds only the members this project calls.
// A project's debugger: its breakpoints, and the sessions it starts.
package com.intellij.xdebugger;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import com.intellij.xdebugger.impl.XDebugSessionImpl;

public class XDebuggerManager {
  private final Project myProject;
  private final XBreakpointManager myBreakpointManager = new XBreakpointManager();

  public XDebuggerManager(Project project) {
    myProject = project;
  }

  public static XDebuggerManager getInstance(Project project) {
    return project.getService(XDebuggerManager.class);
  }

  public XBreakpointManager getBreakpointManager() {
    return myBreakpointManager;
  }

  public XDebugSession startSession(String sessionName, XDebugProcessStarter starter, XDebugSessionListener... listeners) throws ExecutionException {
    return new XDebugSessionImpl(myProject, sessionName, starter, listeners);
  }
}
