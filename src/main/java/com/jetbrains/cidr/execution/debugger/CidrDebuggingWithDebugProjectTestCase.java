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
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriverConfiguration;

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
    // The path is relative and resolved by the project description.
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

  /** Evaluates the expression in the paused session; its value. Fails when it cannot be evaluated. */
  @NotNull
  protected XValue evaluate(@NotNull String expression) {
    Pair<XValue, String> result = myDebuggingFixture.evaluate(expression);
    // The second of the pair is the error text, null when the expression evaluated.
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
    // The queue is returned so the caller can wait on it for later states, for example with
    // resumeAndWaitForRun.
    CidrDebuggingFixture.waitForEvent(state, PAUSED);
    return state;
  }

  /** The variables of the frame at the index in the paused session's frames, the top one being 0; fails if they cannot be had. */
  @NotNull
  protected List<XValue> collectVars(int frameIndex) {
    // An index past the last frame throws from get rather than failing an assertion.
    Pair<List<XValue>, String> vars = XDebuggerAssertions.collectChildrenWithError(myDebuggingFixture.collectFrames().get(frameIndex));
    // The error text serves both as the message and as the value that must be null.
    assertNull(vars.second, vars.second);
    return vars.first;
  }

  /** For GDB, the value for its version: sinceVersion from the major version given on, beforeVersion below it; under another debugger, beforeVersion. */
  protected <T> T selectGdbVersion(@Nullable T beforeVersion, int sinceMajorVersion, @Nullable T sinceVersion) {
    if (myBackend != DebuggerDriverKind.GDB) return beforeVersion;
    // The driver configuration is created anew on each call to read the major version. With
    // sinceMajorVersion 12, major 12 or 13 gives sinceVersion and 11 gives beforeVersion.
    return ((GDBDriverConfiguration)createDriverConfiguration()).getMajorVersion() >= sinceMajorVersion ? sinceVersion : beforeVersion;
  }
}
