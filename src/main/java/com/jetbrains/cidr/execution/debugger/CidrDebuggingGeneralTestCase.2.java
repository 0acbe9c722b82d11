package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebuggerAssertions;
import com.intellij.xdebugger.XDebuggerTestUtil;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import com.intellij.xdebugger.impl.breakpoints.CustomizedBreakpointPresentation;
import com.jetbrains.cidr.CidrDebugProjectMarkup;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.execution.CidrDebuggerBundle;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriver;
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriver;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrExceptionBreakpointType;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrLineBreakpointType;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.assertj.core.api.Assertions;
import org.jetbrains.annotations.NotNull;
import org.junit.Assume;
import org.junit.Test;

import static com.intellij.xdebugger.XDebuggerAssertions.assertBreakpointValidity;
import static com.intellij.xdebugger.XDebuggerAssertions.collectFramesWithSelected;
import static com.intellij.xdebugger.XDebuggerTestUtil.waitFor;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState.PAUSED;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState.RESUMED;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState.STOPPED;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.assertNoMoreEvents;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.waitForEvent;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingUtilKt.toggleBreakpoint;

public abstract class CidrDebuggingGeneralTestCase<
  PROJECT_FIXTURE extends CidrProjectFixture<?>,
  EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
  DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>> extends
  CidrDebuggingWithDebugProjectTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE> {

  @Test
  public void testBreakpointBeforeAllCode() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_BEFORE_MAIN_CODE);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

    startDebugSessionAndWaitForPause();

    DebuggerDriver driver = getDebugProcess().getDriverInTests();
    // The assumption checks run after the session has paused because the GDB version is known only
    // from the live driver. On older GDB, or LLDB on a Windows host, the breakpoint before main's
    // code would resolve, and the validity assertion below would not hold.
    if (driver instanceof GDBDriver) {
      Version gdbVersion = ((GDBDriver)driver).getGdbVersion();
      Assume.assumeTrue("GDB older than 16.1 allows adding breakpoints outside functions", gdbVersion.major >= 16);
    }
    else if (driver instanceof LLDBDriver) {
      Assume.assumeFalse(isWindowsHost());
    }

    // The pause must be at the beginning of main, not at the earlier line, since that line has no
    // executable code.
    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

    assertBreakpointValidity(getProject(), myProjectMarkup.FILE_MAIN,
                             myProjectMarkup.LINE_BEFORE_MAIN_CODE, false, false,
                             "The breakpoint will not currently be hit. No executable code is associated with this line.",
                             CidrLineBreakpointType.class);
  }

  @Test
  public void testBreakpointInSharedLibrary() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_SHARED, myProjectMarkup.LINE_SHARED_MAIN_BEGINNING);

    startDebugSessionAndWaitForPause();

    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_SHARED, myProjectMarkup.LINE_SHARED_MAIN_BEGINNING);

    assertBreakpointValidity(getProject(), myProjectMarkup.FILE_SHARED, myProjectMarkup.LINE_SHARED_MAIN_BEGINNING,
                             true, false, null,
                             CidrLineBreakpointType.class);
  }

  @Test
  public void testBreakpointWithConditionInSharedLibrary() throws Exception {
    XLineBreakpoint breakpoint = toggleBreakpoint(getProject(), myProjectMarkup.FILE_SHARED, myProjectMarkup.LINE_SHARED_MAIN_BEGINNING);
    // The assertion runs before setCondition, because a null breakpoint would otherwise fail later
    // with a less clear error.
    assertNotNull(breakpoint);

    breakpoint.setCondition("argc");

    startDebugSessionAndWaitForPause();
    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_SHARED, myProjectMarkup.LINE_SHARED_MAIN_BEGINNING);
  }

  @Test
  public void testBreakpointWithInvalidConditionInSharedLibrary() throws Exception {
    doTestBreakpointWithInvalidCondition(myProjectMarkup.FILE_SHARED, myProjectMarkup.LINE_SHARED_MAIN_BEGINNING);
  }


  @Test
  public void testBreakpointWithInvalidCondition() throws Exception {
    doTestBreakpointWithInvalidCondition(myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_ENDING);
  }

  public void doTestBreakpointWithInvalidCondition(VirtualFile file, int line) throws Exception {
    XLineBreakpoint breakpoint = toggleBreakpoint(getProject(), file, line);
    assertNotNull(breakpoint);

    breakpoint.setCondition("some_totally_invalid_condition");

    // add another execution stop point for synchronization
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    // The pause reached here is the one at the beginning of main, so the invalid condition must
    // not have stopped execution first.
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause();
    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

    getSession().resume();
    waitForEvent(state, RESUMED);

    // After resuming from main, GDB runs straight to exit, while LLDB stops once more on the
    // breakpoint with the invalid condition before exiting. The number of PAUSED/RESUMED pairs
    // therefore depends on the backend.
    if (myBackend == DebuggerDriverKind.LLDB) {
      // LLDB pauses once more on the breakpoint with the invalid condition
      waitForEvent(state, PAUSED);
      getSession().resume();
      waitForEvent(state, RESUMED);
    }

    // STOPPED is the last event, so the invalid condition made neither backend hang or fail the
    // session.
    waitForEvent(state, STOPPED);
  }

  @Test
  public void testBreakpointErrorShownInUi() throws Exception {
    XLineBreakpoint<?> breakpoint = toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_BREAKPOINT_WITH_STRING_CONDITION);
    assertNotNull(breakpoint);

    breakpoint.setCondition("s > 3");

    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("breakpoint_with_string_condition");

    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_BREAKPOINT_WITH_STRING_CONDITION);

    // With the MSVC runtime under LLDB, the first pause on this line does not yet carry the
    // condition error. One more resume-and-pause cycle is needed before the presentation has an
    // error message to check.
    if (isMSVCRuntime() && myBackend == DebuggerDriverKind.LLDB) {
      getSession().resume();
      waitForEvent(state, RESUMED);
      waitForEvent(state, PAUSED);

      XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_BREAKPOINT_WITH_STRING_CONDITION);
    }

    // The presentation can be null, and so can its error message. Both cases end in the same
    // failing assertNotNull.
    CustomizedBreakpointPresentation presentation = ((XDebugSessionImpl)getSession()).getBreakpointPresentation(breakpoint);
    String errorMessage = presentation != null ? presentation.getErrorMessage() : null;
    assertNotNull(errorMessage);
    assertTrue("Unexpected error message: " + errorMessage, errorMessage.startsWith("Failed to evaluate breakpoint condition"));
  }

  @Test
  public void testBreakpointInNotCompiledClass() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    // Line 0 of a file that is not compiled cannot resolve. The breakpoint is expected to stay
    // valid but pending, with the unresolved hint.
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_UNUSED, 0);

    startDebugSessionAndWaitForPause();
    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

    String errMessage = CidrDebuggerBundle.message("debug.breakpoint.line.unresolved.hint");
    assertBreakpointValidity(getProject(), myProjectMarkup.FILE_UNUSED, 0, true, true, errMessage,
                                CidrLineBreakpointType.class);
  }

  @Test
  public void testManuallyAddedBreakpoints() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause();
    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

    // The breakpoint is added through the driver directly, so the IDE has no XLineBreakpoint for
    // it. The test checks that the debugger still stops there. The wait is capped at 25 seconds.
    waitFor(getDebugProcess().postCommand((CidrDebugProcess.VoidDebuggerCommand)driver -> {
      try {
        driver.addBreakpoint(myProjectMarkup.FILE_MAIN.getPath(), myProjectMarkup.LINE_MAIN_ENDING);
      }
      catch (DebuggerCommandException e) {
        // The driver's checked exception is wrapped because the command body may throw only
        // ExecutionException.
        throw new ExecutionException("Cannot set a breakpoint", e);
      }
    }), 25000L);


    getSession().resume();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_ENDING);

    // Reaching the end of main yields exactly one extra pause, and nothing follows until the test
    // ends.
    assertNoMoreEvents(state);
  }

  @Test
  public void testNoFrameIsPreselectedOnLineBreakpointInFunctionWithNoSource() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause();

    waitFor(getDebugProcess().postCommand((CidrDebugProcess.VoidDebuggerCommand)driver -> {
      // Both the plain and the underscore-prefixed symbol are registered because platforms differ
      // on whether C symbols carry a leading underscore. At most one is expected to resolve.
      driver.addSymbolicBreakpoint("main_sourceless");
      driver.addSymbolicBreakpoint("_main_sourceless");
    }), 25000L);

    getSession().resume();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

    Pair<List<XStackFrame>, XStackFrame> frames = collectFramesWithSelected(getSession(), 25000L);
    // The regex accepts either spelling of the symbol, to match the two breakpoints added above.
    Assertions.assertThat(((CidrStackFrame)frames.first.get(0)).getFrame().getFunction()).matches(".*\\b(_)?main_sourceless\\b.*");
    assertNull(frames.first.get(0).getSourcePosition());
    Assertions.assertThat(((CidrStackFrame)frames.first.get(1)).getFrame().getFunction()).matches("main\\b.*");
    assertEquals(myProjectMarkup.FILE_MAIN, frames.first.get(1).getSourcePosition().getFile());

    // On a line or symbolic breakpoint inside sourceless code, no frame is preselected, even
    // though main has a source position one frame up.
    assertSame(null, frames.second);
  }

  @Test
  public void testFirstFrameWithSourceIsPreselectedOnExceptionBreakpointInFunctionWithNoSource() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("sourceless_throw");

    // The exception breakpoint is inserted only after the first pause, so the stop at the
    // beginning of main happens before any throw can trigger it.
    XDebuggerAssertions.insertBreakpoint(getProject(), new CidrExceptionBreakpointType.Properties(CidrExceptionBreakpointType.Properties.Type.ANY_EXCEPTION, null), CidrExceptionBreakpointType.class);

    getSession().resume();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

    Pair<List<XStackFrame>, XStackFrame> frames = collectFramesWithSelected(getSession(), 25000L);

    assertNull(frames.first.get(0).getSourcePosition());

    // The number of runtime frames between the throw and main varies by platform, so main is
    // searched for from index 1 onward rather than taken at a fixed index.
    int mainIdx;
    for (mainIdx = 1; mainIdx < frames.first.size(); ++mainIdx) {
      if (((CidrStackFrame)frames.first.get(mainIdx)).getFrame().getFunction().matches("main\\b.*")) {
        break;
      }
    }
    assertTrue("Can't find main() frame", mainIdx < frames.first.size());
    assertEquals(myProjectMarkup.FILE_MAIN, frames.first.get(mainIdx).getSourcePosition().getFile());

    // On an exception breakpoint, the preselected frame is the first frame with source, here main,
    // unlike the line-breakpoint case above.
    assertSame(frames.first.get(mainIdx), frames.second);
  }

  @Test
  public void testExceptionBreakpointWhenOCExceptionThrown() throws Exception {
    // Objective-C debugging is supported only by some fixtures. The test is skipped, not failed,
    // where it is not.
    Assume.assumeTrue("OC debugging", myDebuggingFixture.isOCDebuggingSupported());
    XDebuggerAssertions.insertBreakpoint(getProject(), new CidrExceptionBreakpointType.Properties(CidrExceptionBreakpointType.Properties.Type.OBJC_EXCEPTION, null), CidrExceptionBreakpointType.class);

    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("ns_exception_breakpoints");

    String errorNodeName = "Exception";
    String errorNodeValue = "Exception breakpoint";

    Pair<List<XStackFrame>, XStackFrame> frames = collectFramesWithSelected(getSession(), 25000L);
    // Frame 0 is the runtime throw function, which has no source, so the file is null and the line
    // is 0.
    assertFrameOnSignal(frames.first.get(0), "objc_exception_throw", null, 0, errorNodeName, errorNodeValue);
    assertFrameOnSignal(ns_breakpoints_frame(frames), "ns_exception_breakpoints", myProjectMarkup.FILE_OC, myProjectMarkup.LINE_NS_EXCEPTION_THROWN, errorNodeName, errorNodeValue, "someVar");
    assertSame(ns_breakpoints_frame(frames), frames.second);

    getSession().resume();
    waitForEvent(state, RESUMED);
    // The second pause is the same exception reaching the uncaught point, so frames are collected
    // again and checked against the uncaught line.
    waitForEvent(state, PAUSED);

    frames = collectFramesWithSelected(getSession(), 25000L);
    assertFrameOnSignal(frames.first.get(0), "objc_exception_throw", null, 0, errorNodeName, errorNodeValue);
    assertFrameOnSignal(ns_breakpoints_frame(frames), "ns_exception_breakpoints", myProjectMarkup.FILE_OC, myProjectMarkup.LINE_NS_EXCEPTION_UNCAUGHT, errorNodeName, errorNodeValue, "someVar");
    assertSame(ns_breakpoints_frame(frames), frames.second);

    assertNoMoreEvents(state);
  }

  /**
   * The frame is found by name pattern because its depth below the throw frame is not fixed.
   */
  private @NotNull CidrStackFrame ns_breakpoints_frame(Pair<List<XStackFrame>, XStackFrame> frames) {
    return myDebuggingFixture.findFrameMatching(frames.first, "ns_exception_breakpoints.*");
  }

  private @NotNull CidrStackFrame cpp_breakpoints_frame(Pair<List<XStackFrame>, XStackFrame> frames) {
    return myDebuggingFixture.findFrameMatching(frames.first, "cpp_exception_breakpoints.*");
  }

  @Test
  public void testExceptionBreakpointWhenCPPExceptionThrown() throws Exception {
    XDebuggerAssertions.insertBreakpoint(getProject(), new CidrExceptionBreakpointType.Properties(CidrExceptionBreakpointType.Properties.Type.ANY_EXCEPTION, null), CidrExceptionBreakpointType.class);

    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("cpp_exception_breakpoints");

    String errorNodeName = "Exception";
    String errorNodeValue = "Exception breakpoint";

    // The MSVC runtime throws through a different entry point than the Itanium ABI runtimes. The
    // leading ".*" allows for prefixed variants of cxa_throw.
    String throwFuncPattern = isMSVCRuntime() ? "_CxxThrowException" : ".*cxa_throw";
    Pair<List<XStackFrame>, XStackFrame> frames = collectFramesWithSelected(getSession(), 25000L);
    assertFrameOnSignal(frames.first.get(0), throwFuncPattern, null, 0, errorNodeName, errorNodeValue);
    // The frame under test must expose the local someVar, showing that variables are read in a
    // frame above the one that raised the signal.
    assertFrameOnSignal(cpp_breakpoints_frame(frames), "cpp_exception_breakpoints", myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_CPP_EXCEPTION_THROWN, errorNodeName, errorNodeValue, "someVar");
    assertSame(cpp_breakpoints_frame(frames), frames.second);

    getSession().resume();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

    frames = collectFramesWithSelected(getSession(), 25000L);
    assertFrameOnSignal(frames.first.get(0), throwFuncPattern, null, 0, errorNodeName, errorNodeValue);
    assertFrameOnSignal(cpp_breakpoints_frame(frames), "cpp_exception_breakpoints", myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_CPP_EXCEPTION_UNCAUGHT, errorNodeName, errorNodeValue, "someVar");
    assertSame(cpp_breakpoints_frame(frames), frames.second);

    assertNoMoreEvents(state);
  }

}
