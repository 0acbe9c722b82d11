package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.XDebuggerAssertions;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValue;
import com.jetbrains.cidr.CidrDebugProjectMarkup;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrExceptionBreakpointType;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Pattern;

import org.assertj.core.api.Assertions;
import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assume;
import org.junit.Test;

public abstract class CidrDebuggingGeneralTestCase<
  PROJECT_FIXTURE extends CidrProjectFixture<?>,
  EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
  DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>
  >
  extends CidrDebuggingWithDebugProjectTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE> {

  @Test
  public void testExceptionBreakpointWhenOCExceptionCaught() throws Exception {
    Assume.assumeTrue("OC debugging", myDebuggingFixture.isOCDebuggingSupported());

    // Only a catch condition is set, so the first stop is at the catch and not at the throw.
    XDebuggerAssertions.insertBreakpoint(getProject(), new CidrExceptionBreakpointType.Properties(
      null, CidrExceptionBreakpointType.Properties.Type.OBJC_EXCEPTION), CidrExceptionBreakpointType.class);

    startDebugSessionAndWaitForPause("ns_exception_breakpoints");

    final String exceptionName = "Exception";
    final String exceptionVariableName = "Exception breakpoint";

    // Frames are collected together with the frame the session has selected. The timeout is given
    // in milliseconds.
    Pair<List<XStackFrame>, XStackFrame> frames = XDebuggerAssertions.collectFramesWithSelected(getSession(), 25000);
    assertFrameOnSignal(frames.first.get(0), ".*cxa_begin_catch", null, 0,
                        exceptionName, exceptionVariableName);

    assertFrameOnSignal(ns_breakpoints_frame(frames), "ns_exception_breakpoints",
                        myProjectMarkup.FILE_OC, myProjectMarkup.LINE_NS_EXCEPTION_CAUGHT,
                        exceptionName, exceptionVariableName, "someVar");
    // The session must select the user frame, not the runtime frame at the top of the stack.
    assertSame(ns_breakpoints_frame(frames), frames.second);
  }

  @Test
  public void testExceptionBreakpointWhenCPPExceptionCaught() throws Exception {
    Assume.assumeTrue("exception catch breakpoints", myDebuggingFixture.isExceptionCatchBreakpointsSupported());

    // With a catch-only breakpoint, the first pause is inside the runtime's catch routine.
    XDebuggerAssertions.insertBreakpoint(getProject(), new CidrExceptionBreakpointType.Properties(
      null, CidrExceptionBreakpointType.Properties.Type.ANY_EXCEPTION), CidrExceptionBreakpointType.class);

    startDebugSessionAndWaitForPause("cpp_exception_breakpoints");

    final String exceptionName = "Exception";
    final String exceptionVariableName = "Exception breakpoint";
    String catchFuncPattern = ".*cxa_begin_catch";

    Pair<List<XStackFrame>, XStackFrame> frames = XDebuggerAssertions.collectFramesWithSelected(getSession(), 25000);
    assertFrameOnSignal(frames.first.get(0), catchFuncPattern, null, 0,
                        exceptionName, exceptionVariableName);

    assertFrameOnSignal(cpp_breakpoints_frame(frames), "cpp_exception_breakpoints",
                        myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_CPP_EXCEPTION_CAUGHT,
                        exceptionName, exceptionVariableName, "someVar");
    assertSame(cpp_breakpoints_frame(frames), frames.second);
  }

  @Test
  public void testExceptionBreakpointWhenCPPExceptionThrownAndCaught() throws Exception {
    Assume.assumeTrue("exception catch breakpoints", myDebuggingFixture.isExceptionCatchBreakpointsSupported());

    // Stopping on both throw and catch gives three pauses in a fixed order: the first throw, its
    // catch, and then the second throw that is never caught.
    XDebuggerAssertions.insertBreakpoint(getProject(), new CidrExceptionBreakpointType.Properties(
      CidrExceptionBreakpointType.Properties.Type.ANY_EXCEPTION, CidrExceptionBreakpointType.Properties.Type.ANY_EXCEPTION),
                                         CidrExceptionBreakpointType.class);

    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = startDebugSessionAndWaitForPause("cpp_exception_breakpoints");

    final String exceptionName = "Exception";
    final String exceptionVariableName = "Exception breakpoint";

    // The MSVC runtime raises C++ exceptions through a different entry point, but the catch-side
    // pattern is shared by both runtimes.
    String throwFuncPattern = isMSVCRuntime() ? "_CxxThrowException" : ".*cxa_throw";
    String catchFuncPattern = ".*cxa_begin_catch";

    Pair<List<XStackFrame>, XStackFrame> frames = XDebuggerAssertions.collectFramesWithSelected(getSession(), 25000);
    assertFrameOnSignal(frames.first.get(0), throwFuncPattern, null, 0,
                        exceptionName, exceptionVariableName);

    assertFrameOnSignal(cpp_breakpoints_frame(frames), "cpp_exception_breakpoints",
                        myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_CPP_EXCEPTION_THROWN,
                        exceptionName, exceptionVariableName, "someVar");
    assertSame(cpp_breakpoints_frame(frames), frames.second);

    // Wait for RESUMED before PAUSED. Otherwise the old pause state could satisfy the wait for the
    // next stop.
    getSession().resume();
    CidrDebuggingFixture.waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    CidrDebuggingFixture.waitForEvent(state, PAUSED);

    frames = XDebuggerAssertions.collectFramesWithSelected(getSession(), 25000);
    assertFrameOnSignal(frames.first.get(0), catchFuncPattern, null, 0,
                        exceptionName, exceptionVariableName);

    assertFrameOnSignal(cpp_breakpoints_frame(frames), "cpp_exception_breakpoints",
                        myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_CPP_EXCEPTION_CAUGHT,
                        exceptionName, exceptionVariableName, "someVar");
    assertSame(cpp_breakpoints_frame(frames), frames.second);

    getSession().resume();
    CidrDebuggingFixture.waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    CidrDebuggingFixture.waitForEvent(state, PAUSED);

    frames = XDebuggerAssertions.collectFramesWithSelected(getSession(), 25000);
    assertFrameOnSignal(frames.first.get(0), throwFuncPattern, null, 0,
                        exceptionName, exceptionVariableName);

    assertFrameOnSignal(cpp_breakpoints_frame(frames), "cpp_exception_breakpoints",
                        myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_CPP_EXCEPTION_UNCAUGHT,
                        exceptionName, exceptionVariableName, "someVar");
    assertSame(cpp_breakpoints_frame(frames), frames.second);
  }

  @Test
  public void testExceptionBreakpointWhenOCExceptionUncaught() throws Exception {
    Assume.assumeTrue("OC debugging", myDebuggingFixture.isOCDebuggingSupported());

    startDebugSessionAndWaitForPause("ns_exception_breakpoints");
    // These tests assume the uncaught throw comes later in the source than the caught one. The
    // assertions guard that assumption in the project markup.
    assertTrue(myProjectMarkup.LINE_NS_EXCEPTION_UNCAUGHT > myProjectMarkup.LINE_NS_EXCEPTION_THROWN);
    assertTrue(myProjectMarkup.LINE_NS_EXCEPTION_UNCAUGHT > myProjectMarkup.LINE_NS_EXCEPTION_CAUGHT);

    final String signalName = "Signal";
    Pair<List<XStackFrame>, XStackFrame> frames = XDebuggerAssertions.collectFramesWithSelected(getSession(), 25000);
    assertFrameOnSignal(frames.first.get(0), ".*pthread_kill", null, 0,
                        signalName, null);

    assertFrameOnSignal(ns_breakpoints_frame(frames), "ns_exception_breakpoints",
                        myProjectMarkup.FILE_OC, myProjectMarkup.LINE_NS_EXCEPTION_UNCAUGHT,
                        signalName, null, "someVar");
    assertSame(ns_breakpoints_frame(frames), frames.second);

  }

  @Test
  public void testExceptionBreakpointWhenCPPExceptionUncaught() throws Exception {
    Assume.assumeFalse("not for GDB on Windows", myBackend == DebuggerDriverKind.GDB && isWindowsHost());

    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = startDebugSessionAndWaitForPause("cpp_exception_breakpoints");

    // The first pause is the breakpoint at the start of main. Resuming from it lets the uncaught
    // exception raise a signal.
    getSession().resume();
    CidrDebuggingFixture.waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    CidrDebuggingFixture.waitForEvent(state, PAUSED);

    // Same ordering precondition as in the Objective-C uncaught test, checked here for the C++
    // markup.
    assertTrue(myProjectMarkup.LINE_CPP_EXCEPTION_UNCAUGHT > myProjectMarkup.LINE_CPP_EXCEPTION_THROWN);
    assertTrue(myProjectMarkup.LINE_CPP_EXCEPTION_UNCAUGHT > myProjectMarkup.LINE_CPP_EXCEPTION_CAUGHT);

    // On Windows the uncaught C++ exception shows up as an exception node; elsewhere it shows up
    // as a signal node.
    final String signalName = isWindowsHost() ? "Exception" : "Signal";

    Pair<List<XStackFrame>, XStackFrame> frames = XDebuggerAssertions.collectFramesWithSelected(getSession(), 25000);

    if (!isWindowsHost()) {
      String signalRaiseFrameNamePattern = ".*(?:pthread_kill|raise|gsignal).*";
      XStackFrame signalRaiseFrame = myDebuggingFixture.findFrameMatching(frames.first, signalRaiseFrameNamePattern, false);
      // Some platforms have no frame whose name matches the raise pattern, so the top frame is
      // checked instead. It must still match the same pattern.
      if (signalRaiseFrame == null) signalRaiseFrame = frames.first.get(0); // the top frame

      assertFrameOnSignal(signalRaiseFrame, signalRaiseFrameNamePattern, null, 0, signalName, null);
    }


    if (myBackend == DebuggerDriverKind.GDB && isMacHost()) {
      // the rest of the test is skipped for GDB on macOS
      return;
    }

    assertFrameOnSignal(cpp_breakpoints_frame(frames), "cpp_exception_breakpoints",
                        myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_CPP_EXCEPTION_UNCAUGHT,
                        signalName, null, "someVar");
    assertSame(cpp_breakpoints_frame(frames), frames.second);
  }

  @Test
  public void testEnablingExceptionBreakpointsWhileProgramIsRunning() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_EXCEPTION_IN_LOOP_START);

    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = startDebugSessionAndWaitForPause("exception_in_loop");
    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_EXCEPTION_IN_LOOP_START);
    getSession().resume();
    CidrDebuggingFixture.waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    // The exception breakpoint is inserted only after RESUMED, so it is added while the program is
    // running. The PAUSED that follows must come from this breakpoint, since the line breakpoint
    // has already been hit.
    XDebuggerAssertions.insertBreakpoint(getProject(), new CidrExceptionBreakpointType.Properties(
      CidrExceptionBreakpointType.Properties.Type.ANY_EXCEPTION, null), CidrExceptionBreakpointType.class);
    CidrDebuggingFixture.waitForEvent(state, PAUSED);

    XSourcePosition throwPosition = XDebuggerUtil.getInstance().createPosition(myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_EXCEPTION_IN_LOOP_THROW);

    List<XStackFrame> frames = XDebuggerAssertions.collectFrames(getSession());
    XStackFrame found = ContainerUtil.find(frames, frame -> {
      XSourcePosition sourcePosition = frame.getSourcePosition();
      // Files are compared by identity, which relies on the same VirtualFile instance being
      // returned for the same path.
      return sourcePosition != null && sourcePosition.getFile() == throwPosition.getFile() && sourcePosition.getLine() == throwPosition.getLine();
    });

    assertNotNull("No frame at throw position", found);
  }

  @Test
  public void testFramesOnSignals() throws Exception {
    Assume.assumeFalse("not for GDB on Windows", myBackend == DebuggerDriverKind.GDB && isWindowsHost());

    startDebugSessionAndWaitForPause("signal");

    final String signalName = selectDriver("Signal", isLinuxHost() ? "Signal" : "Exception");

    Pair<List<XStackFrame>, XStackFrame> frames = XDebuggerAssertions.collectFramesWithSelected(getSession(), 25000);

    // The signal is raised from raiseSignal, so it is the top frame and main is directly below it,
    // each with its own locals.
    assertFrameOnSignal(frames.first.get(0), "raiseSignal", myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_SIGNAL,
                        signalName, null, "someVar");
    assertFrameOnSignal(frames.first.get(1), "main", myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_SIGNAL_CALL,
                        signalName, null, "argc", "argv");
  }

  /**
   * Checks one frame of a stop caused by an exception or signal. A null frameFunction skips the
   * name check. A null file requires that the frame has no source position, and the line is then
   * ignored. The frame's variables must include errorNodeName and every expectedVariables entry,
   * and the error node's value must equal errorNodeValue.
   */
  private static void assertFrameOnSignal(@NotNull XStackFrame frame, @Nullable @RegExp String frameFunction,
                                          VirtualFile sourcePositionFile, int line,
                                          String errorNodeName, String errorNodeValue,
                                          String... expectedVariables) {
    if (frameFunction != null) {
      Assertions.assertThat(((CidrStackFrame)frame).getFrame().getFunction())
        .matches(Pattern.compile("(" + frameFunction + ").*", Pattern.CASE_INSENSITIVE));
    }

    if (sourcePositionFile == null) {
      assertNull(frame.getSourcePosition());
    }
    else {
      XDebuggerAssertions.assertSourcePosition(frame, sourcePositionFile, line);
    }

    List<XValue> variables = XDebuggerAssertions.collectChildren(frame);
    // The error node name always heads the required list, so every checked frame must show the
    // exception or signal node as well as the listed locals.
    List<String> allExpectedVariables = ContainerUtil.concat(Collections.singletonList(errorNodeName), Arrays.asList(expectedVariables));
    XDebuggerAssertions.assertVariablesContain(variables, ArrayUtilRt.toStringArray(allExpectedVariables));
    XDebuggerAssertions.assertVariable(variables, errorNodeName, null, errorNodeValue, false);
  }

  @Test
  public void testStoppingWhenWaitingForInput() throws Exception {
    assumeDebugger().supportsTargetInputOutput();
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INPUT_LOOP);

    startDebugSessionAndWaitForPause("input_loop");
    getSession().resume();

    // The short wait must time out (return false). This shows that the resumed target is blocked
    // reading input and has not exited.
    assertFalse(CidrDebuggingFixture.waitFor(getDebugProcess().getProcessHandler(), 200L)); // check timeout

    OutputStream stream = getDebugProcess().getDriverInTests().getProcessInput();
    assertNotNull(stream);
    stream.write("test\n".getBytes(StandardCharsets.UTF_8));

    // After one line of input the loop keeps reading, so the process must still be alive.
    assertFalse(CidrDebuggingFixture.waitFor(getDebugProcess().getProcessHandler(), 200L)); // app is still running

    getSession().stop();
    // Only an explicit stop ends the session, and this wait has no short timeout.
    assertTrue(CidrDebuggingFixture.waitFor(getDebugProcess().getProcessHandler()));
  }

  @Test
  public void testAttachingAndDetaching() throws Exception {
    assumeDebugger().supportsLocalAttach();

    Pair<? extends ProcessHandler, Integer> handlerAndPid = launchApp("loop");
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);

    ProcessInfo info = new ProcessInfo(handlerAndPid.second, "", "", "");
    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = myDebuggingFixture.attachDebugSession(getProject(), info);
    CidrDebuggingFixture.waitForEvent(state, PAUSED);

    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
    myDebuggingFixture.assertConsoleTextEndsWith("Debugger attached to process " + handlerAndPid.second + "\n");
    // Toggling the same line again removes the breakpoint, so the resume below runs freely until
    // the stop.
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);

    CidrDebuggingUtilKt.resumeAndWaitForRun(getSession(), state);

    getSession().stop();
    CidrDebuggingFixture.waitForEvent(state, STOPPED);

    myDebuggingFixture.assertConsoleTextMatches(".*\nDebugger detached\n.*");

    // Stopping an attached session must only detach, leaving the launched process running.
    assertFalse(handlerAndPid.first.isProcessTerminating());
    assertFalse(handlerAndPid.first.isProcessTerminated());
  }

  @Test
  public void testDetachingWhileOnBreakpoint() throws Exception {
    assumeDebugger().supportsLocalAttach();

    Pair<? extends ProcessHandler, Integer> handlerAndPid = launchApp("loop");
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);

    ProcessInfo info = new ProcessInfo(handlerAndPid.second, "", "", "");
    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = myDebuggingFixture.attachDebugSession(getProject(), info);
    CidrDebuggingFixture.waitForEvent(state, PAUSED);

    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);

    getSession().stop();
    CidrDebuggingFixture.waitForEvent(state, STOPPED);

    myDebuggingFixture.assertConsoleTextMatches(".*\nDebugger detached\n.*");

    // Detaching while paused at a breakpoint must also leave the target alive and not kill it.
    assertFalse(handlerAndPid.first.isProcessTerminating());
    assertFalse(handlerAndPid.first.isProcessTerminated());
  }

}
