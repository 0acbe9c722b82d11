package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.UnixProcessManager;
import com.intellij.notification.Notification;
import com.intellij.notification.Notifications;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Pair;
import com.intellij.util.concurrency.FutureResult;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValue;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.assumptions.SystemAssumption;
import com.jetbrains.cidr.execution.CidrDebuggerBundle;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static com.intellij.xdebugger.XDebuggerAssertions.assertCurrentPosition;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariableValueMatches;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariablesContain;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariablesDontContain;
import static com.intellij.xdebugger.XDebuggerAssertions.collectChildren;
import static com.intellij.xdebugger.XDebuggerAssertions.collectFramesWithSelected;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState.RESUMED;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.waitFor;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.waitForEvent;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingUtilKt.toggleBreakpoint;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingUtilKt.waitForSessionToRun;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assume.assumeTrue;

public abstract class CidrDebuggingGeneralTestCase<PROJECT_FIXTURE extends CidrProjectFixture<?>,
                                                   EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
                                                   DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>>
  extends CidrDebuggingWithDebugProjectTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE> {

  public void doTestSteppingThroughSourcelessFrames(@NotNull final String param, final int depth, boolean useStepOver) throws Exception {
    // MSVC runtime stacks differ, so this scenario is covered by a separate test for that
    // toolchain.
    assumeFalse("MSVC toolchain has another tests, see doTestSteppingThroughSourcelessFramesForMSVCRuntime method", isMSVCRuntime());

    // Library frames must be shown, or the sourceless frames would be hidden from the stack being
    // checked.
    setShowLibraryStackFrames(true);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_HELLO_FROM_SOURCELESS);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause(param);

    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_HELLO_FROM_SOURCELESS);

    getSession().forceStepInto();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

    // With GCC the first step into stops inside hello_from_sourceless on the next source line
    // instead of the sourceless code, so one extra step into is needed below.
    boolean isGCC = ((CidrStackFrame)getSession().getCurrentStackFrame()).getFrame().getFunction().matches("^hello_from_sourceless\\b.*");

    if (isGCC) {
      assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_HELLO_FROM_SOURCELESS + 1);

      getSession().forceStepInto();
      waitForEvent(state, RESUMED);
      waitForEvent(state, PAUSED);
    }

    // The recursion adds depth frames of sourceless_recurse on top of main_sourceless, so the loop
    // walks from the outermost recursive frame down to frame 1.
    int numSourcelessFrames = depth + 1;
    // Step out leaves one frame per step; step over needs several steps per frame, six without GCC
    // line info and three with it.
    int stepsPerFrame = !useStepOver ? 1 : !isGCC ? 6 : 3;
    for (int frame = numSourcelessFrames - 1; frame > 0; frame--) {
      for (int step = 0; step < stepsPerFrame; step++) {
        // 25000 is the timeout for collecting the frames and the selected frame.
        final Pair<List<XStackFrame>, XStackFrame> frames = collectFramesWithSelected(getSession(), 25000);
        if (frames.first.size() > frame + 1) {
          String function = ((CidrStackFrame)frames.first.get(frame + 1)).getFrame().getFunction();
          // On the outermost frame the final step may already have returned past main, so the
          // caller check is skipped for that step only.
          if (frame == numSourcelessFrames - 1 && step == stepsPerFrame - 1 && !function.matches("^main\\b.*")) {
            // the last step of the outermost frame may leave main already; skip this step's checks
            continue;
          }
          // Frame 1 is the innermost recursive call, whose caller is another sourceless frame
          // rather than main, so the caller is only checked for deeper frames.
          if (frame != 1) {
            assertThat(function).matches("^main\\b.*");
          }
        }
        else {
          // When GCC stepping over needs three steps per frame and the stack is no deeper than
          // frame + 1, one more step is needed, so the count is raised to four for the remaining
          // frames.
          if (stepsPerFrame == 3) {
            stepsPerFrame = 4;
          }
        }
        // Every frame visited in the loop must have no source position and belong to
        // sourceless_recurse.
        assertNull(frames.first.get(0).getSourcePosition());
        assertThat(((CidrStackFrame)frames.first.get(0)).getFrame().getFunction()).matches("^sourceless_recurse.*");

        if (useStepOver) {
          getSession().stepOver(false);
        }
        else {
          getSession().stepOut();
        }
        waitForEvent(state, RESUMED);
        waitForEvent(state, PAUSED);
      }
    }

    final Pair<List<XStackFrame>, XStackFrame> frames = collectFramesWithSelected(getSession(), 25000);
    assertNull(frames.first.get(0).getSourcePosition());
    // The optional leading underscore allows for platforms that prefix C symbol names.
    assertThat(((CidrStackFrame)frames.first.get(0)).getFrame().getFunction()).matches("^(_)?main_sourceless\\b.*");

    getSession().stepOut();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

    checkIsInMainCppMain();
    getSession().stepOut();
    waitForEvent(state, RESUMED);
    // Some toolchains cannot step out of main through libc, so the test ends once the session
    // resumes and only waits for termination where stepping works.
    if (!steppingWorksWellWithLibcDebugInfo()) return;
    waitForEvent(state, STOPPED);
  }

  @Test
  public void testJumpToLine() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_PRE_FUNC_CALL);
    final BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("func");
    // Checked after starting the session because support is reported by the running debug process.
    assumeTrue(getDebugProcess().supportsJumpToLine());

    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_PRE_FUNC_CALL);

    CidrStackFrame stack = (CidrStackFrame)getSession().getCurrentStackFrame();
    assertNotNull(stack);

    assertTrue(myDebuggingFixture.myDebugProcess.jumpToLine(stack.getThread(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_FUNC_CALL));

    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_FUNC_CALL);
  }

  @Test
  public void testConsoleCommandCompletionTopLevelCommand() throws Exception {
    assumeTrue(myBackend == DebuggerDriverKind.GDB || myBackend == DebuggerDriverKind.LLDB);

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    startDebugSessionAndWaitForPause();

    if (myBackend == DebuggerDriverKind.GDB) {
      doTestCompleteConsoleCommand("inf", "info", "inferior");
      doTestCompleteConsoleCommand("bre", "break", "break-range");
      doTestCompleteConsoleCommand("break", "break", "break-range");
      doTestCompleteConsoleCommand("break-", "break-range");
    }
    else {
      doTestCompleteConsoleCommand("break", "breakpoint");
      doTestCompleteConsoleCommand("pr", "process");
      doTestCompleteConsoleCommand("disa", "disassemble");
    }
  }

  @Test
  public void testConsoleCommandCompletionCursorBeforeEndOfCommand() throws Exception {
    assumeTrue(myBackend == DebuggerDriverKind.GDB || myBackend == DebuggerDriverKind.LLDB);

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    startDebugSessionAndWaitForPause();

    if (myBackend == DebuggerDriverKind.GDB) {
      doTestCompleteConsoleCommand("infer", 3, "info", "inferior");
      doTestCompleteConsoleCommand("break-", 3, "break", "break-range");
    }
    else {
      doTestCompleteConsoleCommand("breakpo", 5, "breakpoint");
      doTestCompleteConsoleCommand("proc", 2, "process");
      doTestCompleteConsoleCommand("disasse", 4, "disassemble");
    }
  }

  @Test
  public void testConsoleCommandCompletionSubcommand() throws Exception {
    assumeTrue(myBackend == DebuggerDriverKind.GDB || myBackend == DebuggerDriverKind.LLDB);

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    startDebugSessionAndWaitForPause();

    if (myBackend == DebuggerDriverKind.GDB) {
      doTestCompleteConsoleCommand("info pr", "pretty-printer", "probes", "proc", "program");
    }
    else {
      doTestCompleteConsoleCommand("breakpoint l", "list");
    }
  }

  /**
   * Completes with the cursor at the end of the command.
   */
  protected void doTestCompleteConsoleCommand(@NotNull String command, String @NotNull ... expectedCompletions) {
    doTestCompleteConsoleCommand(command, command.length(), expectedCompletions);
  }

  /**
   * Checks that expectedCompletions are a subset of the results, then repeats with one leading
   * space and the offset moved by one, so leading whitespace must not change the completions.
   */
  protected void doTestCompleteConsoleCommand(@NotNull String command, int offset, String @NotNull ... expectedCompletions) {
    final CidrDebugProcess debugProcess = (CidrDebugProcess)getSession().getDebugProcess();
    final ProgressIndicator processIndicatorStub = new EmptyProgressIndicator();
    List<String> completions = debugProcess.completeConsoleCommand(command, offset, processIndicatorStub).list;
    assertContainsElements(completions, Arrays.asList(expectedCompletions));

    // The leading space shifts every character right by one, so the cursor offset moves by one
    // too.
    completions = debugProcess.completeConsoleCommand(" " + command, 1 + offset, processIndicatorStub).list;
    assertContainsElements(completions, Arrays.asList(expectedCompletions));
  }

  /**
   * The console prompt is expected only while paused; after resuming or stopping it is an empty
   * string.
   */
  private @NotNull String getExpectedPromptValue() {
    return selectDriver("(gdb) ", "(lldb) ");
  }

  @Test
  public void testConsolePromptHidingOnResume() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("loop");
    // The prompt is updated asynchronously, so debugger and Swing events are drained before each
    // check.
    myDebuggingFixture.waitForDebuggerAndSwingEvents();
    final CidrDebugProcess debugProcess = (CidrDebugProcess)getSession().getDebugProcess();
    assumeTrue("Debug console is not supported", debugProcess.getDebuggerConsole() != null);
    assertEquals(getExpectedPromptValue(), debugProcess.getDebuggerConsole().getPrompt());

    getSession().resume();
    waitForEvent(state, RESUMED);
    myDebuggingFixture.waitForDebuggerAndSwingEvents();
    assertEquals("", debugProcess.getDebuggerConsole().getPrompt());
  }

  @Test
  public void testConsolePromptOnBreak() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_ENDING);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause();
    myDebuggingFixture.waitForDebuggerAndSwingEvents();
    final CidrDebugProcess debugProcess = (CidrDebugProcess)getSession().getDebugProcess();
    assumeTrue("Debug console is not supported", debugProcess.getDebuggerConsole() != null);
    assertEquals(getExpectedPromptValue(), debugProcess.getDebuggerConsole().getPrompt());

    getSession().resume();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);
    myDebuggingFixture.waitForDebuggerAndSwingEvents();
    assertEquals(getExpectedPromptValue(), debugProcess.getDebuggerConsole().getPrompt());

    getSession().resume();
    waitForEvent(state, RESUMED);
    waitForEvent(state, STOPPED);
    myDebuggingFixture.waitForDebuggerAndSwingEvents();
    assertEquals("", debugProcess.getDebuggerConsole().getPrompt());
  }


  @Test
  public void testDebuggerCrashNotification() throws Exception {
    doTestDebuggerCrash(false);
  }

  @Test
  public void testDebuggerCrashNotificationOnBreakpoint() throws Exception {
    doTestDebuggerCrash(true);
  }

  /**
   * Kills the debugger driver with SIGKILL and expects the session to stop and a notification
   * naming the signal with a Restart link.
   */
  public void doTestDebuggerCrash(boolean useBreakpoint) throws Exception {
    assumeSystem().isUnix();
    SystemAssumption.assumeLocalSystem().isNotWindows();

    BlockingQueue<DebuggerState> state;
    // With a breakpoint the driver is killed while paused; without one it is killed while the
    // program is running.
    if (useBreakpoint) {
      //noinspection ConstantConditions
      toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
      state = startDebugSessionAndWaitForPause("loop");
    } else {
      state = myDebuggingFixture.startDebugSession("loop");
      waitForSessionToRun(getDebugProcess());
    }

    final FutureResult<Notification> notificationFuture = new FutureResult<>();
    // The listener is connected before the kill so the crash notification cannot be missed, and it
    // is detached with the test root disposable.
    getProject().getMessageBus().connect(getTestRootDisposable()).subscribe(Notifications.TOPIC, new Notifications() {
      @Override
      public void notify(@NotNull Notification notification) {
        String content = notification.getContent();
        if (content.contains("SIGKILL") && content.contains("<a href=\"Restart\">")) {
          notificationFuture.set(notification);
        }
      }
    });

    BaseProcessHandler<?> processHandler = getDebugProcess().getDriverInTests().getProcessHandler();
    long pid = processHandler.getProcess().pid();
    // The pid is narrowed to int as sendSignal expects.
    UnixProcessManager.sendSignal((int)pid, UnixProcessManager.SIGKILL); // We are testing killed driver here
    assertTrue("Expected debugger process to terminate due to SIGKILL", waitFor(processHandler));

    myDebuggingFixture.waitForDebuggerAndSwingEvents();

    // The session must reach STOPPED after the driver dies, not hang waiting for it.
    waitForEvent(state, STOPPED);

    assertNotNull(waitFor(notificationFuture));
  }

  @Test
  public void testCollectingReturnValue() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_GET_STRUCT_POINTER);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("return_structs");

    // Stepping out of the function that returns the struct pointer lets the debugger record the
    // returned value.
    getSession().stepOut();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

    CidrSuspendContext context = (CidrSuspendContext)myDebuggingFixture.getSession().getSuspendContext();
    List<XStackFrame> frames = myDebuggingFixture.collectFrames(context.getActiveExecutionStack());

    // Only the top frame, the one just returned to, may show the return value; every outer frame
    // must not.
    List<XValue> variables = collectChildren(frames.get(0));
    assertVariablesContain(variables, CidrDebuggerBundle.message("debug.function.return.value"));

    for (int i = 1; i < frames.size(); i++) {
      variables = collectChildren(frames.get(i));
      assertVariablesDontContain(variables, CidrDebuggerBundle.message("debug.function.return.value"));
    }
  }

  @Test
  public void testReadRegisters() throws Exception {
    // The global setting is saved and restored in finally so later tests keep their own register
    // display setting.
    boolean showRegistersDefault = CidrDebuggerSettings.getInstance().isShowRegisters();
    CidrDebuggerSettings.getInstance().setShowRegisters(true);

    try {
      toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
      startDebugSessionAndWaitForPause();

      CidrSuspendContext context = (CidrSuspendContext)myDebuggingFixture.getSession().getSuspendContext();
      CidrStackFrame frame = context.getActiveExecutionStack().getTopFrame();

      List<XValue> registers = getRegisters(frame);
      assertNotEmpty(registers);

      if (myBackend == DebuggerDriverKind.GDB || myBackend == DebuggerDriverKind.LLDB) {
        for (XValue register : registers) {
          // For GDB and LLDB each register value must start with a lowercase hexadecimal literal.
          assertVariableValueMatches(register, null, null, "0x[0-9a-f]+.*", null, null);
        }
      }
    }
    finally {
      CidrDebuggerSettings.getInstance().setShowRegisters(showRegistersDefault);
    }
  }
}
