package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.XDebuggerTestUtil;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.evaluation.EvaluationMode;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XNamedValue;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueModifier.XModificationCallback;
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.assumptions.SystemAssumption;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrBreakpointHitCountMode;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static com.intellij.xdebugger.XDebuggerAssertions.assertCurrentPosition;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariableValue;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariableValueMatches;
import static com.intellij.xdebugger.XDebuggerAssertions.collectThreads;
import static com.intellij.xdebugger.XDebuggerAssertions.getActiveThread;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.waitForEvent;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingUtilKt.toggleBreakpoint;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assume.assumeTrue;

public abstract class CidrDebuggingGeneralTestCase<
  PROJECT_FIXTURE extends CidrProjectFixture<?>,
  EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
  DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>> extends CidrDebuggingWithDebugProjectTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE> {
  @Test
  public void testWriteRegister() throws Exception {
    // The register view is a global setting; it is turned on for this test and restored in finally
    // so that other tests see the previous value.
    var showRegistersDefault = CidrDebuggerSettings.getInstance().isShowRegisters();
    CidrDebuggerSettings.getInstance().setShowRegisters(true);
    try {
      toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

      startDebugSessionAndWaitForPause();
      CidrSuspendContext context = (CidrSuspendContext)myDebuggingFixture.getSession().getSuspendContext();
      CidrStackFrame frame = context.getActiveExecutionStack().getTopFrame();

      List<XValue> registers = getRegisters(frame);
      XValue register = ContainerUtil.getFirstItem(registers);
      assertNotNull(register);
      String registerName = ((XNamedValue)register).getName();

      CidrModificationCallback callback = new CidrModificationCallback();
      // The modification is asynchronous; the test must wait for the callback before re-reading
      // registers, or it may see the old value.
      register.getModifier().setValue(new XExpressionImpl("1", null, null, EvaluationMode.EXPRESSION), callback);
      assertTrue("Register modification takes too long", callback.await());

      // Registers are fetched again because the earlier list holds values read before the
      // modification.
      registers = getRegisters(frame);
      // Register values are shown in hex with leading zeros and possibly trailing text, hence a
      // pattern rather than an exact match.
      assertVariableValueMatches(registers, registerName, "0x0+1.*");

      // A second, different value shows that the first write was not a coincidence of the register
      // already holding 1.
      callback = new CidrModificationCallback();
      register.getModifier().setValue(new XExpressionImpl("2", null, null, EvaluationMode.EXPRESSION), callback);
      assertTrue("Register modification takes too long", callback.await());

      registers = getRegisters(frame);
      assertVariableValueMatches(registers, registerName, "0x0+2.*");
    } finally {
      CidrDebuggerSettings.getInstance().setShowRegisters(showRegistersDefault);
    }
  }

  /**
   * Releases await() on success and on error alike, so a failed modification does not block the
   * test; only the 25-second timeout makes await() return false.
   */
  private static class CidrModificationCallback implements XModificationCallback {
    private final CountDownLatch myLatch = new CountDownLatch(1);

    @Override
    public void valueModified() {
      myLatch.countDown();
    }

    @Override
    public void errorOccurred(@NotNull String errorMessage) {
      myLatch.countDown();
    }

    public boolean await() throws InterruptedException {
      return myLatch.await(25000, TimeUnit.MILLISECONDS);
    }
  }

  @Test
  public void testEvaluateRegister() throws Exception {
    var showRegistersDefault = CidrDebuggerSettings.getInstance().isShowRegisters();
    CidrDebuggerSettings.getInstance().setShowRegisters(true);
    try {
      toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

      startDebugSessionAndWaitForPause();
      CidrSuspendContext context = (CidrSuspendContext)myDebuggingFixture.getSession().getSuspendContext();
      assertNotNull(context);
      CidrStackFrame frame = context.getActiveExecutionStack().getTopFrame();
      assertNotNull(frame);

      List<XValue> registers = getRegisters(frame);
      assertNotEmpty(registers);

      XValue register = registers.getFirst();
      // Evaluating the register's own evaluation expression must succeed within 25 seconds; a
      // non-null second element is the error text.
      Pair<XValue, String> evaluate = XDebuggerTestUtil.evaluate(getSession(), register.getEvaluationExpression(), 25_000);
      String error = evaluate.second;
      assertNull("Register evaluation failed", error);
    } finally {
      CidrDebuggerSettings.getInstance().setShowRegisters(showRegistersDefault);
    }
  }

  @Test
  public void testFollowsChild() throws Exception {
    doTestForkedProcess(true);
  }

  @Test
  public void testFollowsParent() throws Exception {
    doTestForkedProcess(false);
  }

  private void doTestForkedProcess(boolean followChild) throws Exception {
    assumeSystem().isUnix();
    SystemAssumption.assumeLocalSystem().isNotMac();
    CidrDebuggerSettings.getInstance().setFollowChildOnFork(followChild);
    // Without detaching on fork both processes stay under the debugger, so the breakpoint in the
    // non-followed branch must not be the one that is hit.
    CidrDebuggerSettings.getInstance().setDetachOnFork(false);

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_FORK_PARENT);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_FORK_CHILD);
    startDebugSessionAndWaitForPause("fork_process");
    // Checked after the session starts because the capability belongs to the running debug
    // process; the test is skipped, not failed, when it is absent.
    assumeTrue(myDebuggingFixture.getDebugProcess().supportsDebuggingForkedProcess());
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN,
                          followChild ? myProjectMarkup.LINE_MAIN_FORK_CHILD : myProjectMarkup.LINE_MAIN_FORK_PARENT);
    // One thread per debugged process is expected; the driver-specific count is 2 for the first
    // driver, 1 for the second.
    int expectedListenersAndExecNotifications = selectDriver(2, 1);
    assertSize(expectedListenersAndExecNotifications, collectThreads(getSession()));
  }

  @Test
  public void testFrameVariablesOrder() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_FRAME_VARS_ORDER);
    waitForResolve();
    startDebugSessionAndWaitForPause("frame_vars_order");
    List<XValue> vars = collectVars(0);
    List<String> names = ContainerUtil.mapNotNull(vars, it -> it instanceof XNamedValue namedValue ? namedValue.getName() : null);
    // Locals are listed in reverse order of declaration, with this first.
    assertEquals(List.of("this", "g", "f", "e", "d", "c", "b"), names);
  }

  @Test
  public void testMissingThisVariable() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_CLASS1, myProjectMarkup.LINE_CLASS1_SET_VALUE);
    waitForResolve();
    startDebugSessionAndWaitForPause("class1");
    List<XValue> vars = collectVars(0);
    // Passes only if the frame inside the member function exposes this.
    CidrDebuggingFixture.findVar(vars, "this");
  }

  @Test
  public void testAttachCallsConfigurators() throws Exception {
    assumeDebugger().supportsLocalAttach();

    AtomicBoolean configureBeforeTargetLoaded = new AtomicBoolean(false);
    AtomicBoolean configure = new AtomicBoolean(false);
    AtomicBoolean configureAfterSessionCreated = new AtomicBoolean(false);

    // Registered with the test root disposable, so the extension is removed when the test ends and
    // does not affect other tests.
    CidrDebugProcessConfigurator.EP_NAME.getPoint().registerExtension(new CidrDebugProcessConfigurator() {
      @Override
      public void configureBeforeTargetLoaded(@NotNull CidrDebugProcess process) {
        configureBeforeTargetLoaded.set(true);
      }

      @Override
      public void configure(@NotNull CidrDebugProcess process) {
        configure.set(true);
      }

      @Override
      public void configureAfterSessionCreated(@NotNull CidrDebugProcess process) {
        configureAfterSessionCreated.set(true);
      }
    }, getTestRootDisposable());

    Pair<? extends ProcessHandler, Integer> handlerAndPid = launchApp("loop");
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
    // Only the pid matters for attaching; the other fields are left empty.
    ProcessInfo info = new ProcessInfo(handlerAndPid.second, "", "", "");
    BlockingQueue<DebuggerState> state = myDebuggingFixture.attachDebugSession(getProject(), info);
    waitForEvent(state, PAUSED);

    // All three hooks must have run by the time the first pause after attaching is seen.
    assertTrue(configureBeforeTargetLoaded.get());
    assertTrue(configure.get());
    assertTrue(configureAfterSessionCreated.get());
  }

  @Test
  public void testDisasmExecutionPositionDuringAttach() throws Exception {
    assumeDebugger().supportsLocalAttach();

    Pair<? extends ProcessHandler, Integer> handlerAndPid = launchApp("loop");
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
    ProcessInfo info = new ProcessInfo(handlerAndPid.second, "", "", "");
    BlockingQueue<DebuggerState> state = myDebuggingFixture.attachDebugSession(getProject(), info);
    waitForEvent(state, PAUSED);
    // During attach the current position may have no source, so a disassembly handler must be
    // available.
    assertNotNull(getSession().getDebugProcess().getAlternativeSourceHandler());
  }

  @Test
  public void testStepIntoWithStepFilters() throws Exception {
    boolean oldValue;
    // Step filters are a registry flag; its old value is restored in finally so that other tests
    // are unaffected.
    RegistryValue registryValue = Registry.get("cidr.debugger.stepFilters");
    oldValue = registryValue.asBoolean();
    try {
      registryValue.setValue(true);
      toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_STEP_FILTERS);

      BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("step_filters");

      getSession().stepInto();

      // A step first produces RESUMED and then PAUSED; both are consumed so that the queue stays
      // in step for later waits.
      waitForEvent(state, DebuggerState.RESUMED);
      waitForEvent(state, PAUSED);
      // With filters on, step into skips the filtered call and stops on the next line instead of
      // entering it.
      assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_STEP_FILTERS + 1);

      getSession().stepInto();

      waitForEvent(state, DebuggerState.RESUMED);
      waitForEvent(state, PAUSED);
      assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_STEP_FILTERS + 2);
    } finally {
      registryValue.setValue(oldValue);
    }
  }

  @Test
  public void testForceStepIntoWithStepFilters() throws Exception {
    boolean oldValue;
    RegistryValue registryValue = Registry.get("cidr.debugger.stepFilters");
    oldValue = registryValue.asBoolean();
    try {
      registryValue.setValue(true);
      toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_STEP_FILTERS);

      BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("step_filters");

      getSession().forceStepInto();

      waitForEvent(state, DebuggerState.RESUMED);
      waitForEvent(state, PAUSED);
      // Force step into ignores filters and enters the call, so the position must not be the next
      // line of the caller.
      assertNotEquals(myProjectMarkup.LINE_MAIN_STEP_FILTERS + 1, getSession().getCurrentPosition().getLine());
    } finally {
      registryValue.setValue(oldValue);
    }
  }

  @Test
  public void testProgramFramesHaveModule() throws Exception {
    // Frames of the program's own code must report the executable's file name as their module.
    String expectedProgramModule = Path.of(getTestExecutablePath()).getFileName().toString();
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    startDebugSessionAndWaitForPause();
    XExecutionStack thread = getActiveThread(getSession());
    XStackFrame frame = thread.getTopFrame();
    String module = ((CidrStackFrame)frame).getFrame().getModule();
    assertEquals("Wrong program frame module", expectedProgramModule, module);
  }

  @Test
  public void testBreakpointHitCountEqualTo() throws Exception {
    // With EqualTo and 3 only the 3rd hit stops, where k is 2.
    doTestBreakpointHitCount(CidrBreakpointHitCountMode.EqualTo, 3, List.of("2"));
  }

  @Test
  public void testBreakpointHitCountGreaterThanOrEqualTo() throws Exception {
    // With GreaterThanOrEqualTo and 7, hits 1 to 6 are skipped and every hit from the 7th on
    // stops; the expected k values 6 to 9 show that the 7th hit has k equal to 6.
    doTestBreakpointHitCount(CidrBreakpointHitCountMode.GreaterThanOrEqualTo, 7, List.of("6", "7", "8", "9"));
  }

  @Test
  public void testBreakpointHitCountMultipleOf() throws Exception {
    // With MultipleOf and 3 the 3rd, 6th and 9th hits stop, which here are k equal to 2, 5 and 8.
    doTestBreakpointHitCount(CidrBreakpointHitCountMode.MultipleOf, 3, List.of("2", "5", "8"));
  }

  /**
   * A zero divisor for MultipleOf must not stop or break the session: the program is expected to
   * run straight to STOPPED, and pending UI events are flushed afterwards.
   */
  @Test
  public void testBreakpointHitCountMultipleOfZero() throws Exception {
    XLineBreakpoint breakpoint = toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_FOR_LOOP);
    assertNotNull(breakpoint);
    int hitValue = 0;
    setBreakpointHitProperty(breakpoint, CidrBreakpointHitCountMode.MultipleOf, hitValue);

    BlockingQueue<DebuggerState> stateQueue = myDebuggingFixture.startDebugSessionWithListener("forLoop");
    waitForEvent(stateQueue, STOPPED);
    XDebuggerTestUtil.waitForSwing();
  }

  /**
   * Drives the forLoop program with a hit-count rule on the loop-body breakpoint; expectedK lists
   * every k value at which a stop must occur, in order, and after the last one the program must
   * run to completion.
   */
  private void doTestBreakpointHitCount(CidrBreakpointHitCountMode hitCountMode, int hitValue, List<String> expectedK) throws Exception {
    XLineBreakpoint breakpoint = toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_FOR_LOOP);
    assertNotNull(breakpoint);
    setBreakpointHitProperty(breakpoint, hitCountMode, hitValue);

    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("forLoop");
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_FOR_LOOP);
    int expectedIndex = 0;
    assertVariableValue(collectVars(0), "k", expectedK.get(expectedIndex++));

    // The first expected stop is checked before the loop, so each pass here resumes once and must
    // land on the next listed k; an extra or missing stop shows up as a wrong k or a premature
    // STOPPED.
    for (; expectedIndex < expectedK.size(); ++expectedIndex) {
      getSession().resume();
      waitForEvent(state, DebuggerState.RESUMED);
      waitForEvent(state, PAUSED);
      assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_FOR_LOOP);
      assertVariableValue(collectVars(0), "k", expectedK.get(expectedIndex));
    }

    // Resuming after the last expected stop must reach STOPPED with no further pause, which proves
    // the hit-count rule suppresses all later hits.
    getSession().resume();
    waitForEvent(state, DebuggerState.RESUMED);
    waitForEvent(state, STOPPED);
  }

  @Test
  public void testBreakpointHitCountWithCondition() throws Exception {
    XLineBreakpoint breakpoint = toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_FOR_LOOP);
    assertNotNull(breakpoint);
    // The condition filters first and the hit count counts only hits that pass it: k > 1 passes
    // from k equal to 2, so the 3rd passing hit is at k equal to 4.
    breakpoint.setCondition("k > 1");
    setBreakpointHitProperty(breakpoint, CidrBreakpointHitCountMode.GreaterThanOrEqualTo, 3);

    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("forLoop");
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_FOR_LOOP);
    assertVariableValue(collectVars(0), "k", "4");

    // Changing the condition mid-session must take effect on the next hit; k equal to 5 still
    // passes and the count is already at least 3, so execution stops again.
    breakpoint.setCondition("k > 0");
    getSession().resume();
    waitForEvent(state, DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_FOR_LOOP);
    assertVariableValue(collectVars(0), "k", "5");

    // No k in the loop passes this condition, so the program must run to the end without pausing.
    breakpoint.setCondition("k > 10000");
    getSession().resume();
    waitForEvent(state, DebuggerState.RESUMED);
    waitForEvent(state, STOPPED);
  }

  @Test
  public void testStopStepOverOnFunctionFinish() throws Exception {
    testStopSteppingOnFunctionFinish(s -> s.stepOver(false));
  }

  @Test
  public void testStopStepInOnFunctionFinish() throws Exception {
    testStopSteppingOnFunctionFinish(s -> s.stepInto());
  }


}
