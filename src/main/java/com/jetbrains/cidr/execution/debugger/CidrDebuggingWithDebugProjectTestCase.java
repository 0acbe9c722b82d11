package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.cidr.CidrDebugProjectMarkup;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrTestProjectDescription;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState;

import java.util.concurrent.BlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The base of the session tests on the debug test project. */
public abstract class CidrDebuggingWithDebugProjectTestCase<
  PROJECT_FIXTURE extends CidrProjectFixture<?>,
  EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
  DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>>
  extends CidrDebuggerTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE, CidrDebugProjectMarkup> {

  public CidrDebuggingWithDebugProjectTestCase(@NotNull DebuggerDriverKind backend, @NotNull String targetName,
                                               @NotNull String fixtureProjectFileRelativePath) {
    super(backend, targetName, new CidrTestProjectDescription(fixtureProjectFileRelativePath));
  }

  @Override
  @NotNull
  protected CidrDebugProjectMarkup createProjectMarkup(@NotNull VirtualFile projectDir) {
    return new CidrDebugProjectMarkup(projectDir);
  }

  public XDebugSession getSession() {
    return myDebuggingFixture.getSession();
  }

  public CidrDebugProcess getDebugProcess() {
    return myDebuggingFixture.getDebugProcess();
  }

  @NotNull
  protected BlockingQueue<DebuggerState> startDebugSessionAndWaitForPause() throws Exception {
    return startDebugSessionAndWaitForPause(null);
  }

  /** Starts a session of the program with the parameters, and waits until it stops at a breakpoint. */
  @NotNull
  protected BlockingQueue<DebuggerState> startDebugSessionAndWaitForPause(@Nullable String parameters) throws Exception {
    BlockingQueue<DebuggerState> state = myDebuggingFixture.startDebugSession(parameters);
    CidrDebuggingFixture.waitForEvent(state, PAUSED);
    return state;
  }
}
