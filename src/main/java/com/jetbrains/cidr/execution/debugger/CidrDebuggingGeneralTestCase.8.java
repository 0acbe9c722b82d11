package com.jetbrains.cidr.execution.debugger;
import com.intellij.icons.AllIcons;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerAssertions;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueModifier.XModificationCallback;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import com.intellij.xdebugger.impl.breakpoints.CustomizedBreakpointPresentation;
import com.intellij.xdebugger.impl.settings.XDebuggerSettingManagerImpl;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState;
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriver;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrBreakpointHitCountMode;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrBreakpointRunConfigFilter;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrExceptionBreakpointType;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrLineBreakpointType;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrSymbolicBreakpointType;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static com.intellij.xdebugger.XDebuggerAssertions.assertCurrentPosition;
import static com.intellij.xdebugger.XDebuggerAssertions.collectChildren;
import static com.jetbrains.cidr.execution.CidrDebuggerBundle.message;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState.PAUSED;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState.RESUMED;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.findVar;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.waitForEvent;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingUtilKt.getTopFrameFunctionName;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingUtilKt.toggleBreakpoint;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingUtilKt.waitForNotNull;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assume.assumeTrue;

public abstract class CidrDebuggingGeneralTestCase<
  PROJECT_FIXTURE extends CidrProjectFixture<?>,
  EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
  DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>>
  extends CidrDebuggingWithDebugProjectTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE> {

  private void testStopSteppingOnFunctionFinish(@NotNull Consumer<XDebugSession> stepAction) throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NESTED_CALL1);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NESTED_CALL2);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NESTED_CALL3);

    BlockingQueue<DebuggerState> state = myDebuggingFixture.startDebugSessionWithListener("nested_calls");
    waitForEvent(state, PAUSED);

    // The version check runs only after the first pause because the GDB driver and its version are
    // reached through the live debug process.
    if (myBackend == DebuggerDriverKind.GDB) {
      assumeTrue("Stop on function finish requires custom gdb/mi commands supported in gdb-14+",
                 ((GDBDriver)getDebugProcess().getDriverInTests()).getGdbVersion().isOrGreaterThan(14));
    }
    XDebugSession session = getSession();
    assertCurrentPosition(session, myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NESTED_CALL1);
    stepUntilTopFunctionChanges(session, state, stepAction);
    assertCurrentPosition(session, myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NESTED_CALLS);

    session.resume();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);
    assertCurrentPosition(session, myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NESTED_CALL2);

    stepUntilTopFunctionChanges(session, state, stepAction);
    assertCurrentPosition(session, myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NESTED_CALLS);

    session.resume();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);
    assertCurrentPosition(session, myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NESTED_CALL3);

    stepUntilTopFunctionChanges(session, state, stepAction);
    // we can arrive either to the line 'nestedCall' of point to the next line
    XSourcePosition position = session.getCurrentPosition();
    int line = position.getLine();
    // After the third nested call, either of two lines counts as a pass, so the assertion accepts
    // both.
    assertTrue(line == myProjectMarkup.LINE_NESTED_CALLS || line == myProjectMarkup.LINE_AFTER_NESTED_CALLS);
  }

  @Test
  public void testBreakpointOutsideCode() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    startDebugSessionAndWaitForPause();

    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

    XLineBreakpoint<?> breakpoint = toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_AFTER_CODE);
    assertNotNull(breakpoint);

    // The breakpoint presentation is filled in by the session after the breakpoint is added, so it
    // is polled until a presentation with an icon exists.
    Icon icon = waitForNotNull(() -> {
      CustomizedBreakpointPresentation presentation = ((XDebugSessionImpl)getSession()).getBreakpointPresentation(breakpoint);
      return presentation == null ? null : presentation.getIcon();
    });
    // A breakpoint on a line with no code is expected to be shown as invalid rather than verified.
    assertEquals(AllIcons.Debugger.Db_invalid_breakpoint, icon);
  }

  @Test
  public void testLineBreakpointWithRunConfigFilter() throws Exception {
    XLineBreakpoint<?> breakpoint = toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_DECLARATION);
    CidrBreakpointRunConfigFilter properties = assertInstanceOf(breakpoint.getProperties(), CidrBreakpointRunConfigFilter.class);
    properties.setRunConfigFilterEnabled(true);
    // The pattern is chosen not to match the run configuration, so this breakpoint must not stop;
    // the session is expected to pause first at the unfiltered breakpoint on the beginning of
    // main.
    properties.setRunConfigPattern("<DO NOT MATCH>");

    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    startDebugSessionAndWaitForPause();
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
  }

  @Test
  public void testExceptionBreakpointWithRunConfigFilter() throws Exception {
    assumeTrue("exception catch breakpoints", myDebuggingFixture.isExceptionCatchBreakpointsSupported());

    CidrExceptionBreakpointType.Properties properties =
      new CidrExceptionBreakpointType.Properties(null, CidrExceptionBreakpointType.Properties.Type.ANY_EXCEPTION);
    properties.setRunConfigFilterEnabled(true);
    properties.setRunConfigPattern("<DO NOT MATCH>");

    // The exception breakpoint is filtered out by its run configuration pattern, so the first stop
    // must be the line breakpoint at the uncaught exception.
    XDebuggerAssertions.insertBreakpoint(getProject(), properties, CidrExceptionBreakpointType.class);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_CPP_EXCEPTION_UNCAUGHT);

    startDebugSessionAndWaitForPause("cpp_exception_breakpoints");
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_CPP_EXCEPTION_UNCAUGHT);
  }

  @Test
  public void testTestSymbolicBreakpointWithRunConfigFilter() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

    CidrSymbolicBreakpointType type = XBreakpointType.EXTENSION_POINT_NAME.findExtension(CidrSymbolicBreakpointType.class);
    CidrSymbolicBreakpointType.Properties properties = new CidrSymbolicBreakpointType.Properties();
    // A symbolic breakpoint on main would normally stop before the line breakpoint; the
    // non-matching filter must suppress it.
    properties.setSymbolPattern("main");
    properties.setRunConfigFilterEnabled(true);
    properties.setRunConfigPattern("<DO NOT MATCH>");

    XBreakpointManager breakpointManager = XDebuggerManager.getInstance(getProject()).getBreakpointManager();
    breakpointManager.addBreakpoint(type, properties);

    startDebugSessionAndWaitForPause();

    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
  }

  private void stepUntilTopFunctionChanges(@NotNull XDebugSession session,
                                           @NotNull BlockingQueue<DebuggerState> state,
                                           @NotNull Consumer<XDebugSession> stepAction) throws InterruptedException {
    String function = getTopFrameFunctionName(session);
    do {
      stepAction.accept(session);
      // Each step must be observed as RESUMED and then PAUSED before the top frame is read, or the
      // name would come from the frame that was current before the step.
      waitForEvent(state, RESUMED);
      waitForEvent(state, PAUSED);
    } while (function.equals(getTopFrameFunctionName(session)));
  }

  /**
   * Turns on hit counting for the breakpoint, whose properties must be
   * CidrLineBreakpointType.Properties or the assertion fails.
   */
  private static void setBreakpointHitProperty(@NotNull XLineBreakpoint breakpoint, CidrBreakpointHitCountMode mode, int hitVale) {
    CidrLineBreakpointType.Properties properties = assertInstanceOf(breakpoint.getProperties(), CidrLineBreakpointType.Properties.class);
    properties.setHitCountEnabled(true);
    properties.setHitCountMode(mode);
    properties.setHitCountValue(hitVale);
  }

  private static @NotNull List<XValue> getRegisters(@NotNull CidrStackFrame frame) {
    XValue registers = getRegistersNode(frame);
    return collectChildren(registers);
  }

  private static @NotNull XValue getRegistersNode(@NotNull CidrStackFrame frame) {
    List<XValue> vars = collectChildren(frame);
    // The registers node is found by its localized display name among the frame's children and
    // must be present.
    XValue registers = findVar(vars, message("debug.registers.value"));
    assertNotNull(registers);
    return registers;
  }

  /**
   * The original value is read before it is changed and is restored at teardown, so later tests
   * see the setting as it was.
   */
  private void setShowLibraryStackFrames(boolean value) {
    boolean origValue = XDebuggerSettingManagerImpl.getInstanceImpl().getDataViewSettings().isShowLibraryStackFrames();
    disposeOnTearDown(() -> XDebuggerSettingManagerImpl.getInstanceImpl().getDataViewSettings().setShowLibraryStackFrames(origValue));
    XDebuggerSettingManagerImpl.getInstanceImpl().getDataViewSettings().setShowLibraryStackFrames(value);
  }

  private void checkIsInMainCppMain() throws IOException {
    // A line of -1 checks only the file, not a specific line.
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, -1);

    String functionName = ((CidrStackFrame)getSession().getCurrentStackFrame()).getFrame().getFunction();
    // The name must start with the whole word main; anything may follow, such as a parameter list.
    assertThat(functionName).matches("^main\\b.*");
  }

  /**
   * Either outcome, a change or an error, releases the single waiter, so await tells only whether
   * the modification finished within the time limit, not whether it succeeded.
   */
  private static class CidrModificationCallback implements XModificationCallback {

    private final @NotNull CountDownLatch myLatch = new CountDownLatch(1);

    @Override
    public void valueModified() {
      myLatch.countDown();
    }

    @Override
    public void errorOccurred(@NotNull String errorMessage) {
      myLatch.countDown();
    }

    public boolean await() throws InterruptedException {
      // Returns false if neither callback arrives within 25 seconds.
      return myLatch.await(25_000, TimeUnit.MILLISECONDS);
    }
  }

}
