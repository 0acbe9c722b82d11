package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.openapi.util.Pair;
import com.intellij.xdebugger.XDebuggerAssertions;
import com.intellij.xdebugger.XDebuggerTestUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.assumptions.SystemAssumption;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.remote.CidrRemoteDebugParameters;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.junit.Assume;
import org.junit.Test;

import static com.intellij.xdebugger.XDebuggerAssertions.assertCurrentPosition;
import static com.intellij.xdebugger.XDebuggerAssertions.collectFramesWithError;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState.PAUSED;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState.STOPPED;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.assertVarCollectingError;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.waitForEvent;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingUtilKt.toggleBreakpoint;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * Shared debugger tests run against each toolchain fixture; tests that need local attach or remote
 * debugging first check the debugger through assumptions and are skipped, not failed, where it
 * lacks them.
 */
public abstract class CidrDebuggingGeneralTestCase<PROJECT_FIXTURE extends CidrProjectFixture<?>, EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>, DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>>
    extends CidrDebuggingWithDebugProjectTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE> {

  @Test
  public void testStepIntoOnBreakpointAfterAttachingInWindowsInIncrementalBuild() throws Exception {
    assumeDebugger().supportsLocalAttach();
    SystemAssumption.assumeLocalSystem().isWindows();

    // The test needs the MSVC runtime, so isMSVCRuntime() is always true past this point.
    Assume.assumeTrue("is msvc runtime", isMSVCRuntime());

    Pair<? extends ProcessHandler, Integer> handlerAndPid =
      launchApp("loop", "Target_Libstdcxx_increment_link.exe");
    // The toolchain is switched only after the app is launched, so the build used for launching is
    // unaffected and only the attached session sees the Windows toolchain.
    changeTestToolchainToWindows();
    // Only the pid is needed to attach; the empty strings fill the remaining ProcessInfo fields.
    ProcessInfo info = new ProcessInfo(handlerAndPid.second, "", "", "");
    BlockingQueue<CidrDebuggingFixture.DebuggerState> state =
      myDebuggingFixture.attachDebugSession(getProject(), info);

    // The breakpoint is set after attaching, so this checks that a breakpoint added to a running
    // attached session still binds and is hit.
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
    waitForEvent(state, PAUSED);
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);

    getSession().stepInto();

    waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);

    XStackFrame frame = getSession().getCurrentStackFrame();
    assertNotNull(frame);
    // The function name is matched as a whole-string regex; with the MSVC runtime the frame name
    // carries the parameter list, so the parentheses are escaped.
    String expectedPattern = isMSVCRuntime() ? "my_sleep\\(unsigned int\\)" : "my_sleep";
    assertThat(((CidrStackFrame)frame).getFrame().getFunction()).matches(expectedPattern);
  }

  @Test
  public void testAddingBreakpointAfterAttaching() throws Exception {
    assumeDebugger().supportsLocalAttach();

    Pair<? extends ProcessHandler, Integer> handlerAndPid = launchApp("loop");

    ProcessInfo info = new ProcessInfo(handlerAndPid.second, "", "", "");
    BlockingQueue<CidrDebuggingFixture.DebuggerState> state =
      myDebuggingFixture.attachDebugSession(getProject(), info);

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
    waitForEvent(state, PAUSED);
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
  }

  @Test
  public void testFinishingAppWhileAttached() throws Exception {
    assumeDebugger().supportsLocalAttach();

    Pair<? extends ProcessHandler, Integer> handlerAndPid = launchApp("loop");

    // Here the breakpoint exists before attaching, so it must bind during attach; the test repeats
    // this call on the same line later to remove it.
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);

    ProcessInfo info = new ProcessInfo(handlerAndPid.second, "", "", "");
    BlockingQueue<CidrDebuggingFixture.DebuggerState> state =
      myDebuggingFixture.attachDebugSession(getProject(), info);

    waitForEvent(state, PAUSED);
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);

    // Toggling again removes the breakpoint; otherwise the loop would pause once more instead of
    // finishing after stop is set.
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
    // Setting the program's stop flag lets the loop exit, so the target ends on its own while the
    // debugger is still attached.
    evaluate("stop = 1");
    getSession().resume();

    // The order of states matters: RESUMED must come before STOPPED, and waitForEvent consumes
    // them in sequence from the queue.
    waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);

    waitForEvent(state, STOPPED);

    // The pid in the expected text ties the console message to this launched process.
    myDebuggingFixture.assertConsoleTextMatches(".*Debugger attached to process " + handlerAndPid.second + "\n" +
                                                ".*Debugger detached\n.*");
  }

  @Test
  public void testRemoteConnectingAndTargetFinishing() throws Exception {
    assumeDebugger().supportsRemoteDebug();

    // The remote app listens on the port used below; the File is the local binary passed as the
    // symbol file.
    Pair<File, OSProcessHandler> fileAndHandler = launchRemoteApp("r42");

    BlockingQueue<CidrDebuggingFixture.DebuggerState> state =
      myDebuggingFixture.createRemoteDebugSession(getProject(), new CidrRemoteDebugParameters("tcp:localhost:4242",
                                                                                         fileAndHandler.first.getPath(),
                                                                                         "/"));
    waitForEvent(state, STOPPED);

    // With no breakpoint the target runs to completion, so the console must end with connect
    // followed by disconnect.
    myDebuggingFixture.assertConsoleTextEndsWith("Debugger connected to tcp:localhost:4242\n" +
                                                 "Debugger disconnected\n");

    // The remote server process must exit as well once its target finishes.
    assertTrue(CidrDebuggingFixture.waitFor(fileAndHandler.second));
  }

  @Test
  public void testRemoteConnectingAndDisconnectingWithoutFinishingTarget() throws Exception {
    assumeDebugger().supportsRemoteDebug();

    Pair<File, OSProcessHandler> fileAndHandler = launchRemoteApp("loop");

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);

    BlockingQueue<CidrDebuggingFixture.DebuggerState> state =
      myDebuggingFixture.createRemoteDebugSession(getProject(), new CidrRemoteDebugParameters("tcp:localhost:4242",
                                                                                         fileAndHandler.first.getPath(),
                                                                                         "/"));
    waitForEvent(state, PAUSED);
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);

    // Stopping a remote session disconnects without killing the target, which keeps looping.
    getSession().stop();

    waitForEvent(state, STOPPED);

    // Depending on timing the debugger may report a communication error or a closed connection
    // before disconnecting, so that line is optional.
    myDebuggingFixture.assertConsoleTextMatches(
      ".*Debugger connected to tcp:localhost:4242\n" +
      "(?:(?:Remote communication error\\.  Target disconnected\\.: .*|Remote connection closed)\n\n)?" +
      "Debugger disconnected\n$");
  }

  @Test
  public void testCollectingFrames() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_VALUES_BEGIN);

    startDebugSessionAndWaitForPause("values");
    XSuspendContext context = myDebuggingFixture.getSession().getSuspendContext();
    assertNotNull(context.getActiveExecutionStack());
    assertNotNull(context.getActiveExecutionStack().getTopFrame());
    assertEquals(myProjectMarkup.FILE_MAIN, context.getActiveExecutionStack().getTopFrame().getSourcePosition().getFile());
    assertEquals(myProjectMarkup.LINE_VALUES_BEGIN, context.getActiveExecutionStack().getTopFrame().getSourcePosition().getLine());

    List<XStackFrame> frames = myDebuggingFixture.collectFrames(context.getActiveExecutionStack());

    CidrDebuggingFixture.assertFramePresentationMatches(frames.get(0), "values.*");
    CidrDebuggingFixture.assertFramePresentationMatches(frames.get(1), "main.*");

    // The first collected frame must be the same object as the stack's top frame, not an equal
    // copy.
    assertSame(context.getActiveExecutionStack().getTopFrame(), frames.get(0));
  }

  @Test
  public void testCollectingDeepStacks() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_FRAMES);
    startDebugSessionAndWaitForPause("deep_frames");

    final List<XStackFrame> frames = myDebuggingFixture.collectFrames();

    // The sample recurses about 1000 levels; at least 5 more frames are expected from main and
    // startup code.
    assertTrue("Not enough frames: " + frames.size(), frames.size() >= 5 + 1000);

    // Frame indices must be contiguous from 0, which shows the frames came back in order with no
    // gaps across batches.
    for (int i = 0; i < frames.size(); i++) {
      CidrStackFrame each = (CidrStackFrame)frames.get(i);
      assertEquals(i, each.getFrame().getIndex());
    }
  }

  @Test
  public void testErrorDuringFrameCollection() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_VALUES_BEGIN);
    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = startDebugSessionAndWaitForPause("values");

    // From here frame collection throws a user exception inside the debug process.
    ThrowInTest.throwOn(getSession().getDebugProcess(), CidrDebugProcess.THROW_ON_FRAME_COLLECTION, true);

    XExecutionStack thread = XDebuggerAssertions.getActiveThread(getSession());
    assertNotNull(thread);
    // The top frame is still shown while the injected failure is on, so it is held apart from the
    // full frame list.
    CidrDebuggingFixture.assertFramePresentationMatches(thread.getTopFrame(), "values.*");

    // Collection fails with no partial frames, and the error text reaches the container.
    Pair<List<XStackFrame>, String> framesWithError = collectFramesWithError(thread, 25 * 1000);
    assertEmpty(framesWithError.first);
    assertEquals("user exception", framesWithError.second);

    // Stepping must still work after a failed frame collection.
    getSession().stepOver(false);

    waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);

    // Clearing the flag after the step leaves the fixture's other failure path, whose message
    // differs.
    ThrowInTest.throwOn(getSession().getDebugProcess(), CidrDebugProcess.THROW_ON_FRAME_COLLECTION, false);
    thread = XDebuggerAssertions.getActiveThread(getSession());

    assertNotNull(thread);
    CidrDebuggingFixture.assertFramePresentationMatches(thread.getTopFrame(), "values.*");

    framesWithError = collectFramesWithError(thread, 25 * 1000);
    assertEmpty(framesWithError.first);
    // With the flag cleared, the failure that remains is reported as "Execution exception" rather
    // than the injected one.
    assertEquals("Execution exception", framesWithError.second);
  }

  @Test
  public void testNonLibraryFrames() throws Exception {
    setShowLibraryStackFrames(false);

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_SHARED, myProjectMarkup.LINE_SHARED_MAIN_BEGINNING);
    startDebugSessionAndWaitForPause();
    XSuspendContext context = myDebuggingFixture.getSession().getSuspendContext();
    XExecutionStack stack = context.getActiveExecutionStack();
    // Frames are collected with library frames hidden.
    List<XStackFrame> framesFromZeroIndex = myDebuggingFixture.collectFrames(stack);

    XDebuggerTestUtil.XTestStackFrameContainer container = new XDebuggerTestUtil.XTestStackFrameContainer();
    // Asking for frames starting at the count already collected must give an empty list, not
    // repeat or leak library frames.
    stack.computeStackFrames(framesFromZeroIndex.size(), container);
    List<XStackFrame> framesFromSizeIndex = container.waitFor(25 * 1000).first;
    assertEmpty(framesFromSizeIndex);
  }

  @Test
  public void testFrameToSelectWithLibraryFiltering() throws Exception {
    setShowLibraryStackFrames(false);

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_FRAMES);
    startDebugSessionAndWaitForPause("deep_frames");
    XSuspendContext context = myDebuggingFixture.getSession().getSuspendContext();
    XExecutionStack stack = context.getActiveExecutionStack();

    XDebuggerTestUtil.XTestStackFrameContainer container = new XDebuggerTestUtil.XTestStackFrameContainer();
    stack.computeStackFrames(0, container);
    Pair<List<XStackFrame>, String> frames = container.waitFor(25 * 1000);

    XStackFrame topFrame = frames.first.get(0);
    // With filtering on, the frame to select may be left unset; if set it must be the first
    // non-library frame.
    assertTrue(container.frameToSelect == null || container.frameToSelect.equals(topFrame));
  }

  @Test
  public void testErrorDuringFrameVariablesCollection() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_VALUES_BEGIN);
    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = startDebugSessionAndWaitForPause("values");

    CidrStackFrame frame = (CidrStackFrame)myDebuggingFixture.collectFrames().get(0);
    // The throw flag is set on this one frame, so only its variables collection fails.
    ThrowInTest.throwOn(frame, CidrStackFrame.THROW_ON_VARIABLES_COLLECTION, true);
    assertVarCollectingError(frame, "user exception");

    getSession().stepOver(false);

    waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);

    // After stepping, the old frame object is stale, so the top frame is fetched again.
    frame = (CidrStackFrame)myDebuggingFixture.collectFrames().get(0);
    ThrowInTest.throwOn(frame, CidrStackFrame.THROW_ON_VARIABLES_COLLECTION, false);
    assertVarCollectingError(frame, "Execution exception");
  }

  @Test
  public void testStepIntoFunctionWithNoSource() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_SOURCELESS_CALL);
    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = startDebugSessionAndWaitForPause();

    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_SOURCELESS_CALL);

    getSession().stepInto();

    waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);

    // A plain step into a function without source steps over it, landing on the next line of main.
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_SOURCELESS_CALL + 1);
  }

  @Test
  public void testForceStepIntoFunctionWithNoSource() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_SOURCELESS_CALL);
    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = startDebugSessionAndWaitForPause();

    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_SOURCELESS_CALL);

    // Force step into enters the sourceless function and shows disassembly.
    getSession().forceStepInto();

    waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);

    CidrStackFrame stackFrame = (CidrStackFrame)getSession().getCurrentStackFrame();
    assertFalse("Must be disassembly", stackFrame.hasSourceFile());

    getSession().stepOut();

    waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);

    // Stepping out of the sourceless function returns to main.
    checkIsInMainCppMain();
  }

  @Test
  public void testAddressBreakpointInsideSourcelessFunction() throws Exception {
    // Two calls to the same sourceless function; the second breakpoint proves the address
    // breakpoint stays quiet until its call is reached.
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_DOUBLE_SOURCELESS_CALL_2);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_DOUBLE_SOURCELESS_CALL_3);
    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = startDebugSessionAndWaitForPause("double_sourceless");

    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_DOUBLE_SOURCELESS_CALL_2);

    // step into my_sourceless1
    getSession().forceStepInto();

    waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);

    // add a breakpoint inside my_sourceless1 at the position with no source
    XSourcePosition pos = checkAndLoadDisasmPosition(getDebugProcess());

    // A line in the disassembly view stands for an address, so this creates an address breakpoint.
    XLineBreakpoint<?> toggledBreakpoint = toggleBreakpoint(getProject(), pos.getFile(), pos.getLine());
    assertNotNull(toggledBreakpoint);

    // resume; it should stop at the next line breakpoint in main()
    getSession().resume();
    waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);

    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_DOUBLE_SOURCELESS_CALL_3);

    // step over; the top frame should be in my_sourceless1
    getSession().stepOver(false);
    waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);

    Pair<List<XStackFrame>, XStackFrame> frames = XDebuggerAssertions.collectFramesWithSelected(getSession(), 25 * 1000);
    // Some platforms prefix C symbols with an underscore, so the leading underscore is optional.
    assertThat(((CidrStackFrame)frames.first.get(0)).getFrame().getFunction()).matches("^(_)?my_sourceless1\\b.*");
  }
}
