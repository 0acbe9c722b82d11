package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.util.Pair;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XStackFrame;
import com.jetbrains.cidr.CidrDebugProjectMarkup;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState;
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryDoc;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

import org.assertj.core.api.Assertions;
import org.jetbrains.annotations.NotNull;
import org.junit.Assume;
import org.junit.Test;

import static com.intellij.xdebugger.XDebuggerAssertions.assertCurrentPosition;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariableValue;
import static com.intellij.xdebugger.XDebuggerAssertions.collectFramesWithSelected;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState.RESUMED;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.waitForEvent;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingUtilKt.toggleBreakpoint;
import static com.jetbrains.cidr.execution.debugger.DSLDebuggerStacktraceVerifier.verifyStepping;

public abstract class CidrDebuggingGeneralTestCase<PROJECT_FIXTURE extends CidrProjectFixture<?>,
    EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
    DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>
    > extends CidrDebuggingWithDebugProjectTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE> {

  @Test
  public void testJumpToAddressInsideSourcelessFunction() throws Exception {
    CidrDebugProjectMarkup markup = (CidrDebugProjectMarkup) myProjectMarkup;
    toggleBreakpoint(getProject(), markup.FILE_MAIN, markup.LINE_DOUBLE_SOURCELESS_CALL_1);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("double_sourceless");
    assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_DOUBLE_SOURCELESS_CALL_1);

    getSession().forceStepInto();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);
    Pair<List<XStackFrame>, XStackFrame> frames = collectFramesWithSelected(getSession(), 25000);
    Assertions.assertThat(((CidrStackFrame)frames.first.get(0)).getFrame().getFunction()).matches("^(_)?my_sourceless2\\b.*");

    CidrStackFrame stack = (CidrStackFrame) getSession().getCurrentStackFrame();
    assertNotNull(stack);
    // Records where execution stopped inside my_sourceless2; the jump below returns to exactly
    // this address.
    XSourcePosition targetPos = checkAndLoadDisasmPosition(getDebugProcess());

    toggleBreakpoint(getProject(), markup.FILE_MAIN, markup.LINE_DOUBLE_SOURCELESS_CALL_2);
    getSession().resume();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);
    assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_DOUBLE_SOURCELESS_CALL_2);

    getSession().forceStepInto();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);
    frames = collectFramesWithSelected(getSession(), 25000);
    Assertions.assertThat(((CidrStackFrame)frames.first.get(0)).getFrame().getFunction()).matches("^(_)?my_sourceless1\\b.*");
    checkAndLoadDisasmPosition(getDebugProcess());

    // Jumps the thread captured in the first pause, which is also the thread now stopped in
    // my_sourceless1, to the disassembly address recorded inside my_sourceless2; success shows up
    // as the top frame becoming my_sourceless2.
    boolean jumpStatus = myDebuggingFixture.myDebugProcess.jumpToLine(stack.getThread(), targetPos.getFile(), targetPos.getLine());
    assertTrue(jumpStatus);
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);
    frames = collectFramesWithSelected(getSession(), 25000);
    Assertions.assertThat(((CidrStackFrame)frames.first.get(0)).getFrame().getFunction()).matches("^(_)?my_sourceless2\\b.*");

    toggleBreakpoint(getProject(), markup.FILE_MAIN, markup.LINE_DOUBLE_SOURCELESS_CALL_3);
    getSession().resume();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);
    assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_DOUBLE_SOURCELESS_CALL_3);

    // After the jump my_sourceless2's code has run again, so result_1 must hold 2 when the third
    // call line is reached.
    assertVariableValue(collectVars(0), "result_1", "2");
  }

  @NotNull
  private static XSourcePosition checkAndLoadDisasmPosition(@NotNull final CidrDebugProcess debugProcess) {
    CidrStackFrame stack = (CidrStackFrame) debugProcess.getSession().getCurrentStackFrame();
    // The current frame must have no source position; otherwise the disassembly checks below would
    // not be exercising a sourceless function.
    assertNull("Source position must be null", stack.getSourcePosition());
    XSourcePosition pos = stack.getDisasmPosition();
    assertNotNull("Disasm position must not be null", pos);

    CidrMemoryDoc<?> memoryDoc = debugProcess.fileToMemoryDoc(pos.getFile());
    assertNotNull("Disasm position must be in a memory doc", memoryDoc);

    // Only an address position inside a memory document can serve as a jump target into code with
    // no source file.
    final CidrMemoryDoc.AddressPosition addressPosition = assertInstanceOf(pos, CidrMemoryDoc.AddressPosition.class);
    // Loading is requested before waiting on the memory document, so the address can be resolved
    // before it is used as a jump target.
    addressPosition.requestLoading();
    memoryDoc.waitForLoad(25000);
    return pos;
  }

  @Test
  public void testSteppingOutOfMain() throws Exception {
    CidrDebugProjectMarkup markup = (CidrDebugProjectMarkup) myProjectMarkup;
    toggleBreakpoint(getProject(), markup.FILE_MAIN, markup.LINE_FUNC_BEGINNING);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("func");
    assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_FUNC_BEGINNING);

    getSession().stepOut();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);
    assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_MAIN_FUNC_CALL + offsetAfterStepOut());

    getSession().stepOut();
    waitForEvent(state, RESUMED);
    // Some setups cannot step out of main into libc cleanly, so the stop event is only awaited
    // where that stepping is known to work.
    if (!steppingWorksWellWithLibcDebugInfo()) {
      return;
    }
    waitForEvent(state, STOPPED);
  }

  protected int offsetAfterStepOut() {
    // On the MSVC runtime for x86, stepping out of func stops back on the call line itself; every
    // other setup stops on the line after it.
    return isMSVCRuntime() && isArchX86() ? 0 : 1;
  }

  @Test
  public void testSteppingOutSkippingSingleSourcelessFrame() throws Exception {
    int stepOutCount = 1;
    doTestSteppingOutSkippingSourcelessFrames("sourceless_hello", stepOutCount);
  }

  @Test
  public void testSteppingOutSkippingMultipleSourcelessFrames() throws Exception {
    int stepOutCount = 1;
    // With LLDB on the MSVC runtime, each step-out climbs only one sourceless frame, so it takes
    // seven to leave the seven indirect frames.
    if (myBackend == DebuggerDriverKind.LLDB && isMSVCRuntime()) {
      stepOutCount = 7;
    }
    doTestSteppingOutSkippingSourcelessFrames("sourceless_recurse_indirect7", stepOutCount);
  }

  @Test
  public void testSteppingOutSkippingRecursiveSourcelessFrames() throws Exception {
    int stepOutCount = 1;
    // With LLDB on the MSVC runtime, the seven directly recursive frames plus one more frame need
    // eight step-outs to reach main.
    if (myBackend == DebuggerDriverKind.LLDB && isMSVCRuntime()) {
      stepOutCount = 8;
    }
    doTestSteppingOutSkippingSourcelessFrames("sourceless_recurse_direct7", stepOutCount);
  }

  /**
   * Runs the named sourceless function from main and steps out stepOutCount times; the last
   * step-out is expected to land back in main, and one more step-out should end the process.
   */
  public void doTestSteppingOutSkippingSourcelessFrames(@NotNull String funName, int stepOutCount) throws Exception {
    CidrDebugProjectMarkup markup = (CidrDebugProjectMarkup) myProjectMarkup;
    toggleBreakpoint(getProject(), markup.FILE_MAIN, markup.LINE_HELLO_FROM_SOURCELESS);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause(funName);
    assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_HELLO_FROM_SOURCELESS);

    // Each step-out is a full resume-and-pause cycle; waiting for both events keeps the state
    // queue in step with the session.
    for (int currentStep = 0; currentStep < stepOutCount; currentStep++) {
      getSession().stepOut();
      waitForEvent(state, RESUMED);
      waitForEvent(state, PAUSED);
    }
    checkIsInMainCppMain();
    getSession().stepOut();
    waitForEvent(state, RESUMED);
    if (!steppingWorksWellWithLibcDebugInfo()) {
      return;
    }
    waitForEvent(state, STOPPED);
  }

  @Test
  public void testSteppingOverSkippingSingleSourcelessFrame() throws Exception {
    doTestSteppingOverSkippingSourcelessFrames("sourceless_hello");
  }

  @Test
  public void testSteppingOverSkippingMultipleSourcelessFrames() throws Exception {
    doTestSteppingOverSkippingSourcelessFrames("sourceless_recurse_indirect7");
  }

  @Test
  public void testSteppingOverSkippingRecursiveSourcelessFrames() throws Exception {
    doTestSteppingOverSkippingSourcelessFrames("sourceless_recurse_direct7");
  }


  /**
   * Stepping over from the hello line should skip every sourceless frame and land back in main,
   * whichever function is running.
   */
  public void doTestSteppingOverSkippingSourcelessFrames(@NotNull String funName) throws Exception {
    CidrDebugProjectMarkup markup = (CidrDebugProjectMarkup) myProjectMarkup;
    toggleBreakpoint(getProject(), markup.FILE_MAIN, markup.LINE_HELLO_FROM_SOURCELESS);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause(funName);
    assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_HELLO_FROM_SOURCELESS);

    getSession().stepOver(false);
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

    // Some backends stop on the next line of hello_from_sourceless before returning to main, so
    // that extra stop is checked and stepped past.
    if (((CidrStackFrame)getSession().getCurrentStackFrame()).getFrame().getFunction().matches("^hello_from_sourceless\\b.*")) {
      // Still in hello_from_sourceless on the next line: step once more to get past the sourceless frame
      assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_HELLO_FROM_SOURCELESS + 1);
      getSession().stepOver(false);
      waitForEvent(state, RESUMED);
      waitForEvent(state, PAUSED);
    }

    checkIsInMainCppMain();
    getSession().stepOut();
    waitForEvent(state, RESUMED);
    if (!steppingWorksWellWithLibcDebugInfo()) {
      return;
    }
    waitForEvent(state, STOPPED);
  }

  @Test
  public void testSteppingOutThroughSingleSourcelessFrame() throws Exception {
    // The LLDB backend is excluded here.
    assumeBackendKind().isNotLLDB();
    CidrDebugProjectMarkup markup = (CidrDebugProjectMarkup) myProjectMarkup;
    toggleBreakpoint(getProject(), markup.FILE_MAIN, markup.LINE_HELLO_FROM_SOURCELESS);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("sourceless_hello");
    assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_HELLO_FROM_SOURCELESS);

    getSession().forceStepInto();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);
    // If the first step-into stays inside hello_from_sourceless, a second one is needed before the
    // sourceless frame becomes the top frame.
    if (((CidrStackFrame)getSession().getCurrentStackFrame()).getFrame().getFunction().matches("^hello_from_sourceless\\b.*")) {
      // Still in hello_from_sourceless on the next line: step into once more to reach the sourceless frame
      assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_HELLO_FROM_SOURCELESS + 1);
      getSession().forceStepInto();
      waitForEvent(state, RESUMED);
      waitForEvent(state, PAUSED);
    }

    Pair<List<XStackFrame>, XStackFrame> frames = collectFramesWithSelected(getSession(), 25000);
    // The top frame must be the sourceless one, called directly from main.
    assertNull(frames.first.get(0).getSourcePosition());
    Assertions.assertThat(((CidrStackFrame)frames.first.get(1)).getFrame().getFunction()).matches("^main\\b.*");

    getSession().stepOut();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);
    checkIsInMainCppMain();

    getSession().stepOut();
    waitForEvent(state, RESUMED);
    if (!steppingWorksWellWithLibcDebugInfo()) {
      return;
    }
    waitForEvent(state, STOPPED);
  }

  @Test
  public void testSteppingOutThroughMultipleSourcelessFrames() throws Exception {
    if (!isMSVCRuntime()) {
      // On other runtimes all seven sourceless frames are stepped through and the stops are
      // checked in code.
      doTestSteppingThroughSourcelessFrames("sourceless_recurse_indirect7", 7, /* useStepOver = */ false);
    } else {
      doTestSteppingThroughSourcelessFramesForMSVCRuntime("sourceless_recurse_indirect4", "sourceless_recurse_stepping_out_indirect");
    }
  }

  @Test
  public void testSteppingOutThroughRecursiveSourcelessFrames() throws Exception {
    if (!isMSVCRuntime()) {
      doTestSteppingThroughSourcelessFrames("sourceless_recurse_direct7", 7, /* useStepOver = */ false);
    } else {
      doTestSteppingThroughSourcelessFramesForMSVCRuntime("sourceless_recurse_direct4", "sourceless_recurse_stepping_out_direct");
    }
  }

  @Test
  public void testSteppingOverThroughMultipleSourcelessFrames() throws Exception {
    if (!isMSVCRuntime()) {
      doTestSteppingThroughSourcelessFrames("sourceless_recurse_indirect7", 7, /* useStepOver = */ true);
    } else {
      doTestSteppingThroughSourcelessFramesForMSVCRuntime("sourceless_recurse_indirect4", "sourceless_recurse_stepping_over_indirect");
    }
  }

  @Test
  public void testSteppingOverThroughRecursiveSourcelessFrames() throws Exception {
    if (!isMSVCRuntime()) {
      doTestSteppingThroughSourcelessFrames("sourceless_recurse_direct7", 7, /* useStepOver = */ true);
    } else {
      doTestSteppingThroughSourcelessFramesForMSVCRuntime("sourceless_recurse_direct4", "sourceless_recurse_stepping_over_direct");
    }
  }

  /**
   * Checks where the debugger stops when stepping through sourceless frames on the MSVC runtime,
   * following the DSL commands in stepping/msvc-&lt;arch&gt;/debug-session/&lt;fileNamePrefix&gt;.txt.
   */
  public void doTestSteppingThroughSourcelessFramesForMSVCRuntime(@NotNull String funName, @NotNull String fileNamePrefix) throws Exception {
    Assume.assumeTrue("This is only for the MSVC toolchain, which have different sourceless behaviour from *nix dbgs.", isMSVCRuntime());
    Assume.assumeFalse("Unfortunately, we cannot perform step-out in LLDB on win-arm64 (CPP-34448)", isArchAarch64());

    setShowLibraryStackFrames(true);
    CidrDebugProjectMarkup markup = (CidrDebugProjectMarkup) myProjectMarkup;
    toggleBreakpoint(getProject(), markup.FILE_MAIN, markup.LINE_HELLO_FROM_SOURCELESS);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause(funName);
    verifyStepping(getDSLDebuggerCommands(state), getCommandsFile(fileNamePrefix));
  }

  @NotNull
  private File getCommandsFile(@NotNull String fileNamePrefix) {
    // The commands file is chosen per architecture id, since each target has its own recorded
    // stacks.
    File testDataFile = myTestDataFixture.getTestDataFile(
      String.format("stepping/msvc-%s/debug-session/%s.txt", myDebuggingFixture.getArchitectureType().getId(), fileNamePrefix));
    return testDataFile;
  }

  /**
   * Debugger commands that the DSL verifier runs against the current session.
   */
  @NotNull
  private DSLDebuggerCommands getDSLDebuggerCommands(BlockingQueue<DebuggerState> state) {
    return new DSLDebuggerCommands() {
      @Override
      public void stepInto() throws Exception {
        getSession().forceStepInto();
        waitForEvent(state, DebuggerState.RESUMED);
        waitForEvent(state, PAUSED);
      }

      @Override
      public void stepOut() throws Exception {
        getSession().stepOut();
        waitForEvent(state, DebuggerState.RESUMED);
        waitForEvent(state, PAUSED);
      }

      @Override
      public void stepOver() throws Exception {
        // Unlike the stepOver(false) calls elsewhere in this class, the DSL commands pass true.
        getSession().stepOver(true);
        waitForEvent(state, DebuggerState.RESUMED);
        waitForEvent(state, PAUSED);
      }

      @Override
      public void end() throws Exception {
        // The end command expects the session to stop entirely, so it waits for STOPPED rather
        // than PAUSED.
        getSession().stepOut();
        waitForEvent(state, DebuggerState.RESUMED);
        waitForEvent(state, STOPPED);
      }

      @Override
      public @NotNull String getStack() {
        // Frame function names come one per line, top frame first, so they can be compared with
        // the recorded stacks.
        Pair<List<XStackFrame>, XStackFrame> frames = collectFramesWithSelected(getSession(), 25000);
        return frames.first.stream()
          .map(it -> ((CidrStackFrame)it).getFrame().getFunction())
          .collect(Collectors.joining("\n"));
      }
    };
  }
}
