package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerAssertions;
import com.intellij.xdebugger.frame.XValue;
import com.jetbrains.cidr.CidrDebugProjectMarkup;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrTestProjectDescription;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState;

import java.util.List;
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

  /** The variables of the paused session's frame with the index, the top one being 0. */
  @NotNull
  protected List<XValue> collectVars(int frameIndex) {
    return XDebuggerAssertions.collectChildren(myDebuggingFixture.collectFrames().get(frameIndex));
  }

  /** Evaluates the expression in the paused session; its value. Fails when it cannot be evaluated. */
  @NotNull
  protected XValue evaluate(@NotNull String expression) {
    Pair<XValue, String> result = myDebuggingFixture.evaluate(expression);
    assertNull("Cannot evaluate " + expression + ": " + result.second, result.second);
    return result.first;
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
