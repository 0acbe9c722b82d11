// Stand-in for the host IDE's class; holds only the members this project calls.
// Attaches a debug session to a process of this machine, under a driver of the driver configuration.
package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.openapi.project.Project;
import com.intellij.util.system.CpuArch;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;

public class CidrLocalAttachDebugger {
  private final DebuggerDriverConfiguration myConfiguration;

  public CidrLocalAttachDebugger(DebuggerDriverConfiguration configuration) {
    myConfiguration = configuration;
  }

  /** Starts a session attached to the process, named after it unless a name is given. */
  public XDebugSession doAttachDebugSession(Project project, ProcessInfo processInfo, String sessionName, XDebugSessionListener... listeners)
    throws ExecutionException {
    ArchitectureType architecture = ArchitectureType.forVmCpuArch(CpuArch.CURRENT);
    XDebugSession session = XDebuggerManager.getInstance(project).startSession(
      sessionName != null ? sessionName : processInfo.getExecutableName(),
      s -> new CidrDebugProcess(s, myConfiguration, processInfo.getPid(), architecture), listeners);
    session.getDebugProcess().getProcessHandler().startNotify();
    return session;
  }
}
