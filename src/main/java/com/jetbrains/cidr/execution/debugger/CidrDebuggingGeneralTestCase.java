package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.execution.process.UnixProcessManager;
import com.intellij.icons.AllIcons;
import com.intellij.notification.Notification;
import com.intellij.notification.Notifications;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LoggedErrorProcessor;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.ThrowableConsumer;
import com.intellij.util.concurrency.FutureResult;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerAssertions;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XDebuggerTestUtil;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.evaluation.EvaluationMode;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XNamedValue;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueModifier.XModificationCallback;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import com.intellij.xdebugger.impl.breakpoints.CustomizedBreakpointPresentation;
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl;
import com.intellij.xdebugger.impl.settings.XDebuggerSettingManagerImpl;
import com.jetbrains.cidr.CidrDebugProjectMarkup;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrTestDataFixture;
import com.jetbrains.cidr.assumptions.SystemAssumption;
import com.jetbrains.cidr.execution.CidrDebuggerBundle;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.ExecutionResult;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriver;
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriver;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrBreakpointHitCountMode;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrBreakpointRunConfigFilter;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrExceptionBreakpointType;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrLineBreakpointType;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrSymbolicBreakpointType;
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryDoc;
import com.jetbrains.cidr.execution.debugger.remote.CidrRemoteDebugParameters;
import org.assertj.core.api.Assertions;
import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assume;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.swing.Icon;

import static com.intellij.testFramework.PlatformTestUtil.loadFileText;
import static com.intellij.util.PlatformUtils.isAppCode;
import static com.intellij.xdebugger.XDebuggerAssertions.assertBreakpointValidity;
import static com.intellij.xdebugger.XDebuggerAssertions.assertCurrentPosition;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariableValue;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariableValueMatches;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariablesContain;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariablesDontContain;
import static com.intellij.xdebugger.XDebuggerAssertions.collectChildren;
import static com.intellij.xdebugger.XDebuggerAssertions.collectFramesWithError;
import static com.intellij.xdebugger.XDebuggerAssertions.collectFramesWithSelected;
import static com.intellij.xdebugger.XDebuggerAssertions.collectThreads;
import static com.intellij.xdebugger.XDebuggerAssertions.getActiveThread;
import static com.intellij.xdebugger.XDebuggerTestUtil.waitFor;
import static com.jetbrains.cidr.execution.CidrDebuggerBundle.message;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState.RESUMED;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.TIMEOUT;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.assertNoMoreEvents;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.assertVarCollectingError;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.findVar;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.waitFor;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.waitForEvent;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingUtilKt.getTopFrameFunctionName;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingUtilKt.resumeAndWaitForRun;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingUtilKt.toggleBreakpoint;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingUtilKt.waitForNotNull;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingUtilKt.waitForSessionToRun;
import static com.jetbrains.cidr.execution.debugger.DSLDebuggerStacktraceVerifier.verifyStepping;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assume.assumeTrue;

/**
 * Abstract over three fixture types so that each subclass supplies the concrete project, execution
 * and debugging fixtures; every test below then runs against whichever backend and toolchain that
 * subclass configures, and reads that choice through myBackend, isMSVCRuntime, isWindowsHost and
 * similar helpers instead of fixing it here.
 */
public abstract class CidrDebuggingGeneralTestCase<PROJECT_FIXTURE extends CidrProjectFixture<?>,
  EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
  DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>>
  extends CidrDebuggingWithDebugProjectTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE> {

  /**
   * Passes the backend kind first and the title second, which is the order the superclass takes
   * them in; the project file path selects the debug project that the fixtures open and that
   * myProjectMarkup describes.
   */
  public CidrDebuggingGeneralTestCase(String testTitle, DebuggerDriverKind debuggerDriverKind, String fixtureProjectFileRelativePath) {
    super(debuggerDriverKind, testTitle, fixtureProjectFileRelativePath);
  }

  @Override
  protected void setUp() throws Exception {
    // Waits for resolving only after the superclass setup has run, so every test starts from a
    // project where this wait has completed; testFrameVariablesOrder and testMissingThisVariable
    // call it once more after placing their breakpoints.
    super.setUp();
    waitForResolve();
  }

  @NotNull
  @Override
  protected CidrTestDataFixture createTestDataFixture() {
    // Uses the shared debugger test data; getCommandsFile later resolves the stepping DSL command
    // files through this fixture with myTestDataFixture.getTestDataFile.
    return new CidrTestDataFixture(CidrTestDataFixture.getDebuggerTestData(), true);
  }

  @Test
  public void testStartingAndFinishing() throws Exception {
    // No breakpoint is set, so the program runs to its end and STOPPED is the only state awaited;
    // the test then requires the debuggee process to finish within the wait and the debug process
    // to have collected no command errors on the way.
    BlockingQueue<CidrDebuggingFixture.DebuggerState> queue = myDebuggingFixture.startDebugSession();
    waitForEvent(queue, STOPPED);
    assertTrue(waitFor(getDebugProcess().getProcessHandler()));
    assertEmpty(getDebugProcess().getCommandErrors());
  }

  @Test
  public void testExceptionsOnAsyncCommand() throws Exception {
    // The breakpoint at the start of main gives a paused session, so each of the five commands
    // posted below runs while the target is stopped and the debug process can answer right away.
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    startDebugSessionAndWaitForPause();

    // Exceptions thrown in a command reach the caller through the future; some of them are also logged.
    final ExecutionException executionException = new ExecutionException("Execution error");
    // Compares by toString, so the returned error only has to have the same class and message as
    // the thrown one; the boolean argument then makes catchErrorFromAsyncCommand require that the
    // very same instance was, or was not, passed to the logger.
    assertEquals(executionException.toString(),
                 catchErrorFromAsyncCommand(createThrowingCommand(executionException)::consume, false).toString());

    final DebuggerCommandException debuggerCommandException = new DebuggerCommandException("debugger command error");
    assertEquals(debuggerCommandException.toString(),
                 catchErrorFromAsyncCommand(createThrowingCommand(debuggerCommandException)::consume, false).toString());

    // RuntimeException is logged.
    final RuntimeException runtimeException = new RuntimeException("runtime error");
    assertEquals(runtimeException.toString(),
                 catchErrorFromAsyncCommand(createThrowingCommand(runtimeException)::consume, true).toString());

    // ProcessCanceledException is not logged.
    // ProcessCanceledException is translated to java.util.concurrent.CancellationException and re-thrown.
    final ProcessCanceledException cancellation = new ProcessCanceledException();
    final Throwable cancellationError =
      catchErrorFromAsyncCommand(createThrowingCommand(cancellation)::consume, false);
    // The caller sees a CancellationException rather than the original exception, and
    // ExceptionUtil.causedBy must still find the ProcessCanceledException somewhere in its cause
    // chain.
    assertTrue(cancellationError instanceof CancellationException);
    assertTrue(ExceptionUtil.causedBy(cancellationError, ProcessCanceledException.class));

    // NullPointerException is also logged.
    final NullPointerException nullPointer = new NullPointerException();
    assertEquals(nullPointer.toString(),
                 catchErrorFromAsyncCommand(createThrowingCommand(nullPointer)::consume, true).toString());

    // Lets the program run on once all five failing commands have been checked; a command failure
    // must not have left the session unable to resume.
    getSession().resume();
  }

  /**
   * Builds a driver command that ignores the driver and throws the given exception; the type
   * parameter lets checked exceptions such as ExecutionException and DebuggerCommandException pass
   * through ThrowableConsumer unwrapped, so the test can compare exactly what was thrown with what
   * comes back.
   */
  @NotNull
  private static <T extends Throwable> ThrowableConsumer<DebuggerDriver, T>
  createThrowingCommand(final T exception) {
    return driver -> {
      throw exception;
    };
  }

  /**
   * Posts the command on the debug process, waits up to TIMEOUT milliseconds for it, and returns
   * how it failed: the cause of an ExecutionException, a CancellationException as is, or null when
   * the command completed. Errors logged during the call are gathered through
   * withLoggedErrorsRecorded, and the returned error must then be, or must not be, among them as
   * shouldBeLogged says. Example: a RuntimeException thrown by the command comes back as the cause
   * of the ExecutionException, and with shouldBeLogged true that same instance must be in the
   * logged list.
   */
  private Throwable catchErrorFromAsyncCommand(@NotNull CidrDebugProcess.VoidDebuggerCommand command, boolean shouldBeLogged) throws Exception {
    List<Throwable> loggedErrors = new ArrayList<>();
    final Throwable error = withLoggedErrorsRecorded(() -> {
      final CidrDebugProcess process = (CidrDebugProcess)getSession().getDebugProcess();

      // ExecutionResult.get reports a failed command as com.intellij.execution.ExecutionException,
      // the type the catch below expects; its cause is taken as the command's own error.
      final ExecutionResult<Void> future = ExecutionResult.fromCompletableFuture(process.postCommand(command));
      try {
        future.get(TIMEOUT, TimeUnit.MILLISECONDS);
        return null;
      }
      catch (final ExecutionException e) {
        return e.getCause();
      }
      catch (final CancellationException e) {
        return e;
      }
      finally {
        // Posts a no-op command and waits for it before leaving the recording scope, so the debug
        // process has moved past the failed command while logged errors are still being recorded;
        // being in finally, this runs after success, failure and cancellation alike.
        process.<Void>postCommand(driver -> null).get(TIMEOUT, TimeUnit.MILLISECONDS);
      }
    }, loggedErrors);
    // If the check fails, the caught error is attached to the failure.
    try {
      if (shouldBeLogged) {
        // List containment uses equals, which for Throwable is identity, so the exact instance
        // returned above must have been logged, not merely one with the same message.
        assertContainsElements(loggedErrors, error);
      }
      else {
        assertDoesntContain(loggedErrors, error);
      }
    }
    catch (final AssertionError e) {
      e.addSuppressed(error);
      throw(e);
    }
    return error;
  }

  /**
   * Runs the computation under a LoggedErrorProcessor that appends every logged Throwable to the
   * caller's list, and returns the computation's result. The list is wrapped with
   * Collections.synchronizedList because errors may be logged from threads other than the test
   * thread, while the caller reads the unwrapped list afterwards. Returning Action.NONE asks the
   * test framework to take none of its usual actions for the error, so an error the test expects
   * to be logged does not disturb the run by itself.
   */
  protected static <T> T withLoggedErrorsRecorded(@NotNull ThrowableComputable<T, Exception> runnable,
                                                  @NotNull List<Throwable> loggedErrors) throws Exception {
    // The lambda passed to executeWith cannot assign a local variable, so the computed value
    // travels out through this AtomicReference and is read after executeWith returns.
    final AtomicReference<T> result = new AtomicReference<>();
    final List<Throwable> synchronizedLoggedErrors = Collections.synchronizedList(loggedErrors);

    LoggedErrorProcessor.executeWith(new LoggedErrorProcessor() {
      @Override
      public @NotNull Set<Action> processError(@NotNull String category,
                                               @NotNull String message,
                                               String @NotNull [] details,
                                               Throwable t) {
        // Records the Throwable passed to the logger, which may be null when an error is logged
        // without one; the category, message and details are ignored.
        synchronizedLoggedErrors.add(t);
        return Action.NONE;
      }
    }, () -> result.set(runnable.compute()));

    return result.get();
  }

  @Test
  public void testPassingEnvVars() throws Exception {
    // Skipped for backends that cannot redirect the target's input and output, since the check
    // reads what the program printed to the console.
    assumeDebugger().supportsTargetInputOutput();
    // The variable is set through the run configuration callback before launch; the console text
    // must then contain TEST_ENV_VAR=Foo somewhere, with DOTALL letting the surrounding .* span
    // line breaks.
    myDebuggingFixture.startDebugSession(configuration -> configuration.getEnvironmentVariables().setEnvVariable("TEST_ENV_VAR", "Foo"));
    waitFor(getDebugProcess().getProcessHandler());
    assertThat(myDebuggingFixture.getConsoleText()).matches(Pattern.compile(".*TEST_ENV_VAR=Foo.*", Pattern.DOTALL));
  }

  @Test
  public void testPassingCommandLineArguments() throws Exception {
    assumeDebugger().supportsTargetInputOutput();
    // The argument string differs by product. At run time the non-AppCode form reads $SOME_VAR
    // \$PATH %PATH% "foo\" bar\\\\baz", after Java removes one level of backslashes.
    myDebuggingFixture.startDebugSession(
      configuration -> configuration.withParameters(isAppCode() ? "$SOME_VAR $PATH %PATH% foo\" bar\\\\baz" : "$SOME_VAR \\$PATH %PATH% \"foo\\\" bar\\\\\\\\baz\""));
    waitFor(getDebugProcess().getProcessHandler());
    String expected;
    if (isAppCode()) {
      expected = ".*1: printArgs\\n2: .*?:/usr/sbin:.*?\\n3: %PATH%\\n4: foo bar\\\\baz\\n.*";
    } else {
      expected = ".*1: printArgs\\n2: \\$SOME_VAR\\n3: \\$PATH\\n4: %PATH%\\n5: foo bar\\\\baz\\n.*";
    }
    assertThat(myDebuggingFixture.getConsoleText()).matches(Pattern.compile(expected, Pattern.DOTALL));
  }

  @Test
  public void testInputRedirection() throws Exception {
    assumeDebugger().supportsTargetInputOutput();

    // The output file is created inside a temporary directory on the host machine, and toEnvPath
    // converts its absolute path to the form the target environment uses before it is handed to
    // the run configuration.
    Path tempDirectory = getHostMachine().createTempDirectory("cidr", "test");
    File outputFile = FileUtil.createTempFile(tempDirectory.toFile(), "out", null);
    String outputEnvPath = getEnvironment().toEnvPath(outputFile.getAbsolutePath());
    // The input fed to the program is the main source file itself, so after the run the output
    // file must hold the same text as that source, compared as loaded text.
    String inputFile = myProjectMarkup.FILE_MAIN.getPath();
    myDebuggingFixture.startDebugSession(
      configuration -> configuration
        .withTargetInputPath(inputFile)
        .withTargetOutputPath(outputEnvPath));

    waitFor(getDebugProcess().getProcessHandler());
    String expected = loadFileText(inputFile);
    String actual = loadFileText(outputFile.getAbsolutePath());
    assertEquals(expected, actual);
  }

  @Test
  public void testPausingAndResuming() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    // Starting with the loop argument keeps the program running, so the only stops are the
    // breakpoint at main's start and the explicit pause below; the pause action must be supported
    // for that second stop to be possible.
    BlockingQueue<CidrDebuggingFixture.DebuggerState> queue = myDebuggingFixture.startDebugSessionWithListener("loop");
    assertTrue(((XDebugSessionImpl)getSession()).isPauseActionSupported());
    // The first PAUSED comes from the breakpoint; resumeAndWaitForRun then brings the session back
    // to running before the manual pause is tried.
    waitForEvent(queue, PAUSED);
    assertTrue(getSession().isPaused());
    resumeAndWaitForRun(getSession(), queue);
    assertFalse(getSession().isPaused());
    // A manual pause while the loop runs must produce a second PAUSED, and after the second resume
    // assertNoMoreEvents rejects any stray state change left in the queue.
    getSession().pause();
    waitForEvent(queue, PAUSED);
    assertTrue(getSession().isPaused());
    resumeAndWaitForRun(getSession(), queue);
    assertFalse(getSession().isPaused());
    assertNoMoreEvents(queue);
  }

  @Test
  public void testSwitchThreadOnPause() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
    BlockingQueue<CidrDebuggingFixture.DebuggerState> queue = myDebuggingFixture.startDebugSessionWithListener("loop");
    assertTrue(((XDebugSessionImpl)getSession()).isPauseActionSupported());
    waitForEvent(queue, PAUSED);
    assertTrue(getSession().isPaused());
    String mainThreadName = getSession().getSuspendContext().getActiveExecutionStack().getDisplayName();
    // Toggling the same line a second time removes the breakpoint, so after resuming only the
    // explicit pause can stop the program; the thread then shown as active must be the same one
    // that hit the breakpoint.
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
    resumeAndWaitForRun(getSession(), queue);
    assertFalse(getSession().isPaused());
    getSession().pause();
    waitForEvent(queue, PAUSED);
    assertTrue(getSession().isPaused());
    assertNoMoreEvents(queue);
    String pausedThreadName = getSession().getSuspendContext().getActiveExecutionStack().getDisplayName();
    // Compares display names of the active execution stacks, so the pause must not select a
    // different thread of the loop program.
    assertEquals(mainThreadName, pausedThreadName);
  }

  @Test
  public void testSuspendOnException() throws Exception {
    // No breakpoint is set, so the pause must come from the program run with this argument on its
    // own; the test only requires a suspend context with an active execution stack.
    BlockingQueue<CidrDebuggingFixture.DebuggerState> queue = myDebuggingFixture.startDebugSessionWithListener("exception_in_extensionless_header");
    waitForEvent(queue, PAUSED);
    assertTrue(getSession().isPaused());
    XSuspendContext context = getSession().getSuspendContext();
    assertNotNull(context);
    assertNotNull(context.getActiveExecutionStack());
  }

  @Test
  public void testSettingBreakpointsBeforeStarting() throws Exception {
    // Breakpoints toggled before launch must reach the backend in time for the very first stop, at
    // the start of main.
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    startDebugSessionAndWaitForPause();
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
  }

  @Test
  public void testSettingBreakpointsWhileRunning() throws Exception {
    // The breakpoint is toggled after launch while the loop program already runs, so the backend
    // has to accept it at that point and stop on the next pass through the loop.
    BlockingQueue<CidrDebuggingFixture.DebuggerState> queue = myDebuggingFixture.startDebugSessionWithListener("loop");
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
    waitForEvent(queue, PAUSED);
    // Flushes pending UI events before assertCurrentPosition reads the session position.
    waitForSwing();
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
    assertNoMoreEvents(queue);
  }

  @Test
  public void testRemovingBreakpoint() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_FUNC_BEGINNING);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_ENDING);
    BlockingQueue<CidrDebuggingFixture.DebuggerState> queue = startDebugSessionAndWaitForPause("func");
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    // Removing the func breakpoint while paused means the resume must skip func entirely and stop
    // next at the end of main.
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_FUNC_BEGINNING);
    getSession().resume();
    waitForEvent(queue, CidrDebuggingFixture.DebuggerState.RESUMED);
    waitForEvent(queue, PAUSED);
    waitForSwing();
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_ENDING);
    assertNoMoreEvents(queue);
  }

  @Test
  public void testBreakpointOnEmptyLine() throws Exception {
    // The breakpoint on an empty line is expected to stop the program at the start of main, the
    // position asserted below.
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_EMPTY);
    startDebugSessionAndWaitForPause();
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
  }

  @Test
  public void testBreakpointInAsmCode() throws Exception {
    // Skipped on macOS and on architectures other than x86 and x64; with the MSVC runtime the MASM
    // source and its line are used instead of the other assembly file.
    assumeSystem().isNotMac();
    assumeArchitecture().isX86orX64();
    VirtualFile file = isMSVCRuntime() ? myProjectMarkup.FILE_ASM_MASM : myProjectMarkup.FILE_ASM;
    int line = isMSVCRuntime() ? myProjectMarkup.LINE_ASM_MASM_PRINT_HELLO_AFTER_PROLOGUE
                               : myProjectMarkup.LINE_ASM_PRINT_HELLO_AFTER_PROLOGUE;
    toggleBreakpoint(getProject(), file, line);
    startDebugSessionAndWaitForPause("asmPrintHello");
    assertCurrentPosition(getSession(), file, line);
  }

  @Test
  public void testBreakpointBeforeAllCode() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_BEFORE_MAIN_CODE);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

    startDebugSessionAndWaitForPause();

    // The assumptions come after the session has paused, because the driver and the GDB version
    // are only available from the running debug process; GDB with a major version below 16 and
    // LLDB on a Windows host are skipped.
    DebuggerDriver driver = getDebugProcess().getDriverInTests();
    if (driver instanceof GDBDriver) {
      Version gdbVersion = ((GDBDriver)driver).getGdbVersion();
      Assume.assumeTrue("GDB older than 16.1 allows adding breakpoints outside functions", gdbVersion.major >= 16);
    }
    else if (driver instanceof LLDBDriver) {
      Assume.assumeFalse(isWindowsHost());
    }

    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

    // The breakpoint before main's code must be reported invalid with the no-executable-code
    // message; the pause at main's start shows the session ran past that line without stopping
    // there.
    assertBreakpointValidity(getProject(), myProjectMarkup.FILE_MAIN,
                             myProjectMarkup.LINE_BEFORE_MAIN_CODE, false, false,
                             "The breakpoint will not currently be hit. No executable code is associated with this line.",
                             CidrLineBreakpointType.class);
  }

  @Test
  public void testBreakpointInSharedLibrary() throws Exception {
    // The breakpoint lies in shared library code, so it must be resolved once the library is
    // loaded and then report as valid with no error message.
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_SHARED, myProjectMarkup.LINE_SHARED_MAIN_BEGINNING);

    startDebugSessionAndWaitForPause();

    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_SHARED, myProjectMarkup.LINE_SHARED_MAIN_BEGINNING);

    assertBreakpointValidity(getProject(), myProjectMarkup.FILE_SHARED, myProjectMarkup.LINE_SHARED_MAIN_BEGINNING,
                             true, false, null,
                             CidrLineBreakpointType.class);
  }

  @Test
  public void testBreakpointWithConditionInSharedLibrary() throws Exception {
    // The breakpoint object is needed to set a condition on it, so a null from toggling fails the
    // test at once.
    XLineBreakpoint breakpoint = toggleBreakpoint(getProject(), myProjectMarkup.FILE_SHARED, myProjectMarkup.LINE_SHARED_MAIN_BEGINNING);
    assertNotNull(breakpoint);

    // argc holds the argument count, which is nonzero in a normal start, so the conditional
    // breakpoint in the shared library must still stop.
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

  /**
   * Puts a condition that cannot be evaluated on the given line and checks that the program still
   * runs to its end. The breakpoint at main's start gives a known first pause after which the
   * session is resumed; the test then waits for STOPPED, with an extra pause and resume in between
   * only for LLDB.
   */
  public void doTestBreakpointWithInvalidCondition(VirtualFile file, int line) throws Exception {
    XLineBreakpoint breakpoint = toggleBreakpoint(getProject(), file, line);
    assertNotNull(breakpoint);

    breakpoint.setCondition("some_totally_invalid_condition");

    // add another execution stop point for synchronization
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause();
    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

    getSession().resume();
    waitForEvent(state, RESUMED);

    // Only the backend kind decides whether the extra pause is awaited; with GDB the resume is
    // expected to run straight to STOPPED.
    if (myBackend == DebuggerDriverKind.LLDB) {
      // LLDB pauses once more on the breakpoint with the invalid condition
      waitForEvent(state, PAUSED);
      getSession().resume();
      waitForEvent(state, RESUMED);
    }

    waitForEvent(state, STOPPED);
  }

  @Test
  public void testBreakpointErrorShownInUi() throws Exception {
    // The breakpoint object is kept because its presentation, which carries the error message, is
    // looked up by it after the stop.
    XLineBreakpoint<?> breakpoint = toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_BREAKPOINT_WITH_STRING_CONDITION);
    assertNotNull(breakpoint);

    // The condition s > 3 is expected to fail to evaluate, as the final assertion requires; the
    // backend still stops on the line.
    breakpoint.setCondition("s > 3");

    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("breakpoint_with_string_condition");

    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_BREAKPOINT_WITH_STRING_CONDITION);

    // With LLDB on the MSVC runtime the test resumes once more and expects a second stop on the
    // same line before reading the error message.
    if (isMSVCRuntime() && myBackend == DebuggerDriverKind.LLDB) {
      getSession().resume();
      waitForEvent(state, RESUMED);
      waitForEvent(state, PAUSED);

      XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_BREAKPOINT_WITH_STRING_CONDITION);
    }

    // The presentation may be null; the message then stays null and assertNotNull fails, otherwise
    // the message must begin with the condition evaluation failure text.
    CustomizedBreakpointPresentation presentation = ((XDebugSessionImpl)getSession()).getBreakpointPresentation(breakpoint);
    String errorMessage = presentation != null ? presentation.getErrorMessage() : null;
    assertNotNull(errorMessage);
    assertTrue("Unexpected error message: " + errorMessage, errorMessage.startsWith("Failed to evaluate breakpoint condition"));
  }

  @Test
  public void testBreakpointInNotCompiledClass() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_UNUSED, 0);

    startDebugSessionAndWaitForPause();
    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

    // The expected text comes from the resource bundle, so the assertion follows any rewording of
    // that message.
    String errMessage = CidrDebuggerBundle.message("debug.breakpoint.line.unresolved.hint");
    assertBreakpointValidity(getProject(), myProjectMarkup.FILE_UNUSED, 0, true, true, errMessage,
                                CidrLineBreakpointType.class);
  }

  @Test
  public void testManuallyAddedBreakpoints() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause();
    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

    // The breakpoint is added straight through the driver inside a posted command, bypassing the
    // IDE breakpoint manager; a DebuggerCommandException is rethrown as ExecutionException with a
    // message, and waitFor bounds the wait by TIMEOUT. The session must still stop at main's end
    // after the resume.
    waitFor(getDebugProcess().postCommand((CidrDebugProcess.VoidDebuggerCommand)driver -> {
      try {
        driver.addBreakpoint(myProjectMarkup.FILE_MAIN.getPath(), myProjectMarkup.LINE_MAIN_ENDING);
      }
      catch (DebuggerCommandException e) {
        throw new ExecutionException("Cannot set a breakpoint", e);
      }
    }), TIMEOUT);


    getSession().resume();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_ENDING);

    assertNoMoreEvents(state);
  }

  @Test
  public void testNoFrameIsPreselectedOnLineBreakpointInFunctionWithNoSource() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause();

    // Symbolic breakpoints on both names cover toolchains that prefix C symbol names with an
    // underscore, which the frame regexes below also allow with (_)?.
    waitFor(getDebugProcess().postCommand((CidrDebugProcess.VoidDebuggerCommand)driver -> {
      driver.addSymbolicBreakpoint("main_sourceless");
      driver.addSymbolicBreakpoint("_main_sourceless");
    }), TIMEOUT);

    getSession().resume();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

    // frames.second is the frame the session preselects, and frames.first lists all frames top
    // first.
    Pair<List<XStackFrame>, XStackFrame> frames = collectFramesWithSelected(getSession(), TIMEOUT);
    Assertions.assertThat(((CidrStackFrame)frames.first.get(0)).getFrame().getFunction()).matches(".*\\b(_)?main_sourceless\\b.*");
    assertNull(frames.first.get(0).getSourcePosition());
    Assertions.assertThat(((CidrStackFrame)frames.first.get(1)).getFrame().getFunction()).matches("main\\b.*");
    assertEquals(myProjectMarkup.FILE_MAIN, frames.first.get(1).getSourcePosition().getFile());

    // With the top frame lacking source and main directly beneath it, no frame may be preselected
    // at all, which is checked as a null second element.
    assertSame(null, frames.second);
  }

  @Test
  public void testFirstFrameWithSourceIsPreselectedOnExceptionBreakpointInFunctionWithNoSource() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("sourceless_throw");

    // The exception breakpoint is inserted while paused; Properties takes the throw-side type
    // first and the catch-side type second, so ANY_EXCEPTION with null stops where an exception is
    // thrown.
    XDebuggerAssertions.insertBreakpoint(getProject(), new CidrExceptionBreakpointType.Properties(CidrExceptionBreakpointType.Properties.Type.ANY_EXCEPTION, null), CidrExceptionBreakpointType.class);

    getSession().resume();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

    Pair<List<XStackFrame>, XStackFrame> frames = collectFramesWithSelected(getSession(), TIMEOUT);

    assertNull(frames.first.get(0).getSourcePosition());

    // Scans from index 1 for the first frame whose function starts with the word main; if none
    // matches, mainIdx ends equal to the frame count and the next assertion fails with its
    // message.
    int mainIdx;
    for (mainIdx = 1; mainIdx < frames.first.size(); ++mainIdx) {
      if (((CidrStackFrame)frames.first.get(mainIdx)).getFrame().getFunction().matches("main\\b.*")) {
        break;
      }
    }
    assertTrue("Can't find main() frame", mainIdx < frames.first.size());
    assertEquals(myProjectMarkup.FILE_MAIN, frames.first.get(mainIdx).getSourcePosition().getFile());

    // The first frame with source, main's, must be the preselected one, compared by identity.
    assertSame(frames.first.get(mainIdx), frames.second);
  }

  @Test
  public void testExceptionBreakpointWhenOCExceptionThrown() throws Exception {
    // Skipped when the debugging fixture does not support Objective-C debugging.
    Assume.assumeTrue("OC debugging", myDebuggingFixture.isOCDebuggingSupported());
    XDebuggerAssertions.insertBreakpoint(getProject(), new CidrExceptionBreakpointType.Properties(CidrExceptionBreakpointType.Properties.Type.OBJC_EXCEPTION, null), CidrExceptionBreakpointType.class);

    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("ns_exception_breakpoints");

    // Name and value of the node expected among each frame's variables when an exception
    // breakpoint stops the program.
    String errorNodeName = "Exception";
    String errorNodeValue = "Exception breakpoint";

    Pair<List<XStackFrame>, XStackFrame> frames = collectFramesWithSelected(getSession(), TIMEOUT);
    assertFrameOnSignal(frames.first.get(0), "objc_exception_throw", null, 0, errorNodeName, errorNodeValue);
    assertFrameOnSignal(ns_breakpoints_frame(frames), "ns_exception_breakpoints", myProjectMarkup.FILE_OC, myProjectMarkup.LINE_NS_EXCEPTION_THROWN, errorNodeName, errorNodeValue, "someVar");
    assertSame(ns_breakpoints_frame(frames), frames.second);

    getSession().resume();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

    frames = collectFramesWithSelected(getSession(), TIMEOUT);
    assertFrameOnSignal(frames.first.get(0), "objc_exception_throw", null, 0, errorNodeName, errorNodeValue);
    assertFrameOnSignal(ns_breakpoints_frame(frames), "ns_exception_breakpoints", myProjectMarkup.FILE_OC, myProjectMarkup.LINE_NS_EXCEPTION_UNCAUGHT, errorNodeName, errorNodeValue, "someVar");
    assertSame(ns_breakpoints_frame(frames), frames.second);

    assertNoMoreEvents(state);
  }

  /**
   * Finds the ns_exception_breakpoints frame by regex among the collected frames instead of by
   * index, since the frame count above it is not fixed by this test.
   */
  private @NotNull CidrStackFrame ns_breakpoints_frame(Pair<List<XStackFrame>, XStackFrame> frames) {
    return myDebuggingFixture.findFrameMatching(frames.first, "ns_exception_breakpoints.*");
  }

  /**
   * Same lookup for the C++ test function; the returned frame is also compared by identity with
   * the preselected frame.
   */
  private @NotNull CidrStackFrame cpp_breakpoints_frame(Pair<List<XStackFrame>, XStackFrame> frames) {
    return myDebuggingFixture.findFrameMatching(frames.first, "cpp_exception_breakpoints.*");
  }

  @Test
  public void testExceptionBreakpointWhenCPPExceptionThrown() throws Exception {
    XDebuggerAssertions.insertBreakpoint(getProject(), new CidrExceptionBreakpointType.Properties(CidrExceptionBreakpointType.Properties.Type.ANY_EXCEPTION, null), CidrExceptionBreakpointType.class);

    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("cpp_exception_breakpoints");

    String errorNodeName = "Exception";
    String errorNodeValue = "Exception breakpoint";

    // The MSVC runtime throws C++ exceptions through _CxxThrowException; for other runtimes the
    // regex accepts any throw function whose name ends in cxa_throw.
    String throwFuncPattern = isMSVCRuntime() ? "_CxxThrowException" : ".*cxa_throw";
    Pair<List<XStackFrame>, XStackFrame> frames = collectFramesWithSelected(getSession(), TIMEOUT);
    assertFrameOnSignal(frames.first.get(0), throwFuncPattern, null, 0, errorNodeName, errorNodeValue);
    assertFrameOnSignal(cpp_breakpoints_frame(frames), "cpp_exception_breakpoints", myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_CPP_EXCEPTION_THROWN, errorNodeName, errorNodeValue, "someVar");
    assertSame(cpp_breakpoints_frame(frames), frames.second);

    getSession().resume();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

    frames = collectFramesWithSelected(getSession(), TIMEOUT);
    assertFrameOnSignal(frames.first.get(0), throwFuncPattern, null, 0, errorNodeName, errorNodeValue);
    assertFrameOnSignal(cpp_breakpoints_frame(frames), "cpp_exception_breakpoints", myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_CPP_EXCEPTION_UNCAUGHT, errorNodeName, errorNodeValue, "someVar");
    assertSame(cpp_breakpoints_frame(frames), frames.second);

    assertNoMoreEvents(state);
  }

  @Test
  public void testExceptionBreakpointWhenOCExceptionCaught() throws Exception {
    Assume.assumeTrue("OC debugging", myDebuggingFixture.isOCDebuggingSupported());

    // Throw side null and catch side OBJC_EXCEPTION, so the stop is where the exception is caught
    // and the top frame must match cxa_begin_catch.
    XDebuggerAssertions.insertBreakpoint(getProject(), new CidrExceptionBreakpointType.Properties(
      null, CidrExceptionBreakpointType.Properties.Type.OBJC_EXCEPTION), CidrExceptionBreakpointType.class);

    startDebugSessionAndWaitForPause("ns_exception_breakpoints");

    final String exceptionName = "Exception";
    final String exceptionVariableName = "Exception breakpoint";

    Pair<List<XStackFrame>, XStackFrame> frames = XDebuggerAssertions.collectFramesWithSelected(getSession(), TIMEOUT);
    assertFrameOnSignal(frames.first.get(0), ".*cxa_begin_catch", null, 0,
                        exceptionName, exceptionVariableName);

    assertFrameOnSignal(ns_breakpoints_frame(frames), "ns_exception_breakpoints",
                        myProjectMarkup.FILE_OC, myProjectMarkup.LINE_NS_EXCEPTION_CAUGHT,
                        exceptionName, exceptionVariableName, "someVar");
    assertSame(ns_breakpoints_frame(frames), frames.second);
  }

  @Test
  public void testExceptionBreakpointWhenCPPExceptionCaught() throws Exception {
    // Skipped when the fixture reports no support for stopping where exceptions are caught.
    Assume.assumeTrue("exception catch breakpoints", myDebuggingFixture.isExceptionCatchBreakpointsSupported());

    XDebuggerAssertions.insertBreakpoint(getProject(), new CidrExceptionBreakpointType.Properties(
      null, CidrExceptionBreakpointType.Properties.Type.ANY_EXCEPTION), CidrExceptionBreakpointType.class);

    startDebugSessionAndWaitForPause("cpp_exception_breakpoints");

    final String exceptionName = "Exception";
    final String exceptionVariableName = "Exception breakpoint";
    String catchFuncPattern = ".*cxa_begin_catch";

    Pair<List<XStackFrame>, XStackFrame> frames = XDebuggerAssertions.collectFramesWithSelected(getSession(), TIMEOUT);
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

    // Both sides set to ANY_EXCEPTION: three pauses are expected in order, at the throw of the
    // exception that is caught, at its catch, and at the later uncaught throw.
    XDebuggerAssertions.insertBreakpoint(getProject(), new CidrExceptionBreakpointType.Properties(
      CidrExceptionBreakpointType.Properties.Type.ANY_EXCEPTION, CidrExceptionBreakpointType.Properties.Type.ANY_EXCEPTION),
                                         CidrExceptionBreakpointType.class);

    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = startDebugSessionAndWaitForPause("cpp_exception_breakpoints");

    final String exceptionName = "Exception";
    final String exceptionVariableName = "Exception breakpoint";

    String throwFuncPattern = isMSVCRuntime() ? "_CxxThrowException" : ".*cxa_throw";
    String catchFuncPattern = ".*cxa_begin_catch";

    Pair<List<XStackFrame>, XStackFrame> frames = XDebuggerAssertions.collectFramesWithSelected(getSession(), TIMEOUT);
    assertFrameOnSignal(frames.first.get(0), throwFuncPattern, null, 0,
                        exceptionName, exceptionVariableName);

    assertFrameOnSignal(cpp_breakpoints_frame(frames), "cpp_exception_breakpoints",
                        myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_CPP_EXCEPTION_THROWN,
                        exceptionName, exceptionVariableName, "someVar");
    assertSame(cpp_breakpoints_frame(frames), frames.second);

    // Each resume must produce RESUMED before the next PAUSED; reading the events in this order
    // keeps the queue aligned with the backend.
    getSession().resume();
    CidrDebuggingFixture.waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    CidrDebuggingFixture.waitForEvent(state, PAUSED);

    frames = XDebuggerAssertions.collectFramesWithSelected(getSession(), TIMEOUT);
    assertFrameOnSignal(frames.first.get(0), catchFuncPattern, null, 0,
                        exceptionName, exceptionVariableName);

    assertFrameOnSignal(cpp_breakpoints_frame(frames), "cpp_exception_breakpoints",
                        myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_CPP_EXCEPTION_CAUGHT,
                        exceptionName, exceptionVariableName, "someVar");
    assertSame(cpp_breakpoints_frame(frames), frames.second);

    getSession().resume();
    CidrDebuggingFixture.waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    CidrDebuggingFixture.waitForEvent(state, PAUSED);

    frames = XDebuggerAssertions.collectFramesWithSelected(getSession(), TIMEOUT);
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
    // Requires the uncaught throw's line to come after both the throw line and the catch line in
    // the Objective-C test source.
    assertTrue(myProjectMarkup.LINE_NS_EXCEPTION_UNCAUGHT > myProjectMarkup.LINE_NS_EXCEPTION_THROWN);
    assertTrue(myProjectMarkup.LINE_NS_EXCEPTION_UNCAUGHT > myProjectMarkup.LINE_NS_EXCEPTION_CAUGHT);

    final String signalName = "Signal";
    Pair<List<XStackFrame>, XStackFrame> frames = XDebuggerAssertions.collectFramesWithSelected(getSession(), TIMEOUT);
    assertFrameOnSignal(frames.first.get(0), ".*pthread_kill", null, 0,
                        signalName, null);

    assertFrameOnSignal(ns_breakpoints_frame(frames), "ns_exception_breakpoints",
                        myProjectMarkup.FILE_OC, myProjectMarkup.LINE_NS_EXCEPTION_UNCAUGHT,
                        signalName, null, "someVar");
    assertSame(ns_breakpoints_frame(frames), frames.second);

  }

  @Test
  public void testExceptionBreakpointWhenCPPExceptionUncaught() throws Exception {
    // GDB on a Windows host is skipped; no exception breakpoint is set, so after the breakpoint at
    // main's start the second pause must come from the uncaught exception itself.
    Assume.assumeFalse("not for GDB on Windows", myBackend == DebuggerDriverKind.GDB && isWindowsHost());

    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = startDebugSessionAndWaitForPause("cpp_exception_breakpoints");

    getSession().resume();
    CidrDebuggingFixture.waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    CidrDebuggingFixture.waitForEvent(state, PAUSED);

    assertTrue(myProjectMarkup.LINE_CPP_EXCEPTION_UNCAUGHT > myProjectMarkup.LINE_CPP_EXCEPTION_THROWN);
    assertTrue(myProjectMarkup.LINE_CPP_EXCEPTION_UNCAUGHT > myProjectMarkup.LINE_CPP_EXCEPTION_CAUGHT);

    // On a Windows host the stop shows an Exception node, elsewhere a Signal node.
    final String signalName = isWindowsHost() ? "Exception" : "Signal";

    Pair<List<XStackFrame>, XStackFrame> frames = XDebuggerAssertions.collectFramesWithSelected(getSession(), TIMEOUT);

    // Outside Windows the signal is raised by one of pthread_kill, raise or gsignal, which need
    // not be the top frame; when no frame matches, the top frame is checked against the same
    // pattern instead.
    if (!isWindowsHost()) {
      String signalRaiseFrameNamePattern = ".*(?:pthread_kill|raise|gsignal).*";
      XStackFrame signalRaiseFrame = myDebuggingFixture.findFrameMatching(frames.first, signalRaiseFrameNamePattern, false);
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
    // The breakpoint at the loop start gives a first pause, after which the program is resumed
    // before the exception breakpoint exists.
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_EXCEPTION_IN_LOOP_START);

    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = startDebugSessionAndWaitForPause("exception_in_loop");
    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_EXCEPTION_IN_LOOP_START);
    getSession().resume();
    CidrDebuggingFixture.waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    XDebuggerAssertions.insertBreakpoint(getProject(), new CidrExceptionBreakpointType.Properties(
      CidrExceptionBreakpointType.Properties.Type.ANY_EXCEPTION, null), CidrExceptionBreakpointType.class);
    CidrDebuggingFixture.waitForEvent(state, PAUSED);

    XSourcePosition throwPosition = XDebuggerUtil.getInstance().createPosition(myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_EXCEPTION_IN_LOOP_THROW);

    List<XStackFrame> frames = XDebuggerAssertions.collectFrames(getSession());
    // Looks for any frame at the throw line; files are compared with ==, so the frame's position
    // must carry the same VirtualFile object as FILE_MAIN.
    XStackFrame found = ContainerUtil.find(frames, frame -> {
      XSourcePosition sourcePosition = frame.getSourcePosition();
      return sourcePosition != null && sourcePosition.getFile() == throwPosition.getFile() && sourcePosition.getLine() == throwPosition.getLine();
    });

    assertNotNull("No frame at throw position", found);
  }

  @Test
  public void testFramesOnSignals() throws Exception {
    // GDB on a Windows host is skipped; the program run with the signal argument stops by itself
    // without a breakpoint.
    Assume.assumeFalse("not for GDB on Windows", myBackend == DebuggerDriverKind.GDB && isWindowsHost());

    startDebugSessionAndWaitForPause("signal");

    // selectDriver takes the GDB value first: GDB shows a Signal node, LLDB shows Signal on a
    // Linux host and Exception elsewhere.
    final String signalName = selectDriver("Signal", isLinuxHost() ? "Signal" : "Exception");

    Pair<List<XStackFrame>, XStackFrame> frames = XDebuggerAssertions.collectFramesWithSelected(getSession(), TIMEOUT);

    assertFrameOnSignal(frames.first.get(0), "raiseSignal", myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_SIGNAL,
                        signalName, null, "someVar");
    assertFrameOnSignal(frames.first.get(1), "main", myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_SIGNAL_CALL,
                        signalName, null, "argc", "argv");
  }

  /**
   * Checks one frame after a stop: its function name, its source position and its variables. The
   * regex becomes (frameFunction).* and must match the whole name case-insensitively, so it
   * anchors at the start; for example .*cxa_throw matches __cxa_throw and _CxxThrowException
   * matches that name with any suffix. A null frameFunction skips the name check. A null file
   * requires the frame to have no source position and leaves line unused. The variables must
   * include errorNodeName and every expected name, and the errorNodeName node is then checked with
   * assertVariable against errorNodeValue.
   */
  private static void assertFrameOnSignal(@NotNull XStackFrame frame, @Nullable @RegExp String frameFunction,
                                          VirtualFile sourcePositionFile, int line,
                                          String errorNodeName, String errorNodeValue,
                                          String... expectedVariables) {
    if (frameFunction != null) {
      // AssertJ matches with a Pattern tests the whole string, which is why the trailing .* is
      // added after the group.
      Assertions.assertThat(((CidrStackFrame)frame).getFrame().getFunction())
        .matches(Pattern.compile("(" + frameFunction + ").*", Pattern.CASE_INSENSITIVE));
    }

    if (sourcePositionFile == null) {
      assertNull(frame.getSourcePosition());
    }
    else {
      XDebuggerAssertions.assertSourcePosition(frame, sourcePositionFile, line);
    }

    // errorNodeName is put first in the list of expected names, so one assertVariablesContain call
    // covers it together with the ordinary variables.
    List<XValue> variables = XDebuggerAssertions.collectChildren(frame);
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

    // A false result from the 200 millisecond wait shows the process has not ended while it blocks
    // on input.
    assertFalse(CidrDebuggingFixture.waitFor(getDebugProcess().getProcessHandler(), 200L)); // check timeout

    OutputStream stream = getDebugProcess().getDriverInTests().getProcessInput();
    assertNotNull(stream);
    // Sends one line to the debuggee's standard input; the following false wait shows the program
    // keeps running after reading it, so only stopping the session ends the process.
    stream.write("test\n".getBytes(StandardCharsets.UTF_8));

    assertFalse(CidrDebuggingFixture.waitFor(getDebugProcess().getProcessHandler(), 200L)); // app is still running

    getSession().stop();
    assertTrue(CidrDebuggingFixture.waitFor(getDebugProcess().getProcessHandler()));
  }

  @Test
  public void testAttachingAndDetaching() throws Exception {
    assumeDebugger().supportsLocalAttach();

    // launchApp starts the program outside the debugger and returns its process handler and
    // process id.
    Pair<? extends ProcessHandler, Integer> handlerAndPid = launchApp("loop");
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);

    // ProcessInfo gets the pid and empty strings for its other fields.
    ProcessInfo info = new ProcessInfo(handlerAndPid.second, "", "", "");
    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = myDebuggingFixture.attachDebugSession(getProject(), info);
    CidrDebuggingFixture.waitForEvent(state, PAUSED);

    XDebuggerAssertions.assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
    // The console must end with the attach message that names the same pid.
    myDebuggingFixture.assertConsoleTextEndsWith("Debugger attached to process " + handlerAndPid.second + "\n");
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);

    CidrDebuggingUtilKt.resumeAndWaitForRun(getSession(), state);

    // Stopping an attached session detaches instead of killing: the console shows Debugger
    // detached and the launched process is neither terminating nor terminated.
    getSession().stop();
    CidrDebuggingFixture.waitForEvent(state, STOPPED);

    myDebuggingFixture.assertConsoleTextMatches(".*\nDebugger detached\n.*");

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

    // Stops while the program is still paused at the breakpoint; detaching from a paused process
    // must also leave it neither terminating nor terminated.
    getSession().stop();
    CidrDebuggingFixture.waitForEvent(state, STOPPED);

    myDebuggingFixture.assertConsoleTextMatches(".*\nDebugger detached\n.*");

    assertFalse(handlerAndPid.first.isProcessTerminating());
    assertFalse(handlerAndPid.first.isProcessTerminated());
  }

  @Test
  public void testStepIntoOnBreakpointAfterAttachingInWindowsInIncrementalBuild() throws Exception {
    // Runs only on a local Windows system with the MSVC runtime, attaching to an incrementally
    // linked build of the program; changeTestToolchainToWindows is called after the launch and
    // before the attach.
    assumeDebugger().supportsLocalAttach();
    SystemAssumption.assumeLocalSystem().isWindows();

    Assume.assumeTrue("is msvc runtime", isMSVCRuntime());

    Pair<? extends ProcessHandler, Integer> handlerAndPid =
      launchApp("loop", "Target_Libstdcxx_increment_link.exe");
    // The breakpoint is toggled after attaching, so the first pause comes from it; step into from
    // the loop line must then land in my_sleep, whose MSVC name includes the parameter list.
    changeTestToolchainToWindows();
    ProcessInfo info = new ProcessInfo(handlerAndPid.second, "", "", "");
    BlockingQueue<CidrDebuggingFixture.DebuggerState> state =
      myDebuggingFixture.attachDebugSession(getProject(), info);

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
    waitForEvent(state, PAUSED);
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);

    getSession().stepInto();

    waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);

    XStackFrame frame = getSession().getCurrentStackFrame();
    assertNotNull(frame);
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

    // The breakpoint is toggled after attaching, so it reaches the backend while the program
    // already runs.
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
    waitForEvent(state, PAUSED);
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
  }

  @Test
  public void testFinishingAppWhileAttached() throws Exception {
    assumeDebugger().supportsLocalAttach();

    Pair<? extends ProcessHandler, Integer> handlerAndPid = launchApp("loop");

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);

    ProcessInfo info = new ProcessInfo(handlerAndPid.second, "", "", "");
    BlockingQueue<CidrDebuggingFixture.DebuggerState> state =
      myDebuggingFixture.attachDebugSession(getProject(), info);

    waitForEvent(state, PAUSED);
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
    // Sets stop to 1 through expression evaluation while paused; with the breakpoint removed just
    // before, the resume runs through to STOPPED, and the console must show the attach line
    // followed later by the detach line.
    evaluate("stop = 1");
    getSession().resume();

    waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);

    waitForEvent(state, STOPPED);

    myDebuggingFixture.assertConsoleTextMatches(".*Debugger attached to process " + handlerAndPid.second + "\n" +
                                                ".*Debugger detached\n.*");
  }

  @Test
  public void testRemoteConnectingAndTargetFinishing() throws Exception {
    assumeDebugger().supportsRemoteDebug();

    // launchRemoteApp returns a file, passed as the session's executable path, and a process
    // handler that must finish once the program ends; the session connects to localhost port 4242.
    Pair<File, OSProcessHandler> fileAndHandler = launchRemoteApp("r42");

    BlockingQueue<CidrDebuggingFixture.DebuggerState> state =
      myDebuggingFixture.createRemoteDebugSession(getProject(), new CidrRemoteDebugParameters("tcp:localhost:4242",
                                                                                         fileAndHandler.first.getPath(),
                                                                                         "/"));
    waitForEvent(state, STOPPED);

    // A remote target that exits on its own ends the session with STOPPED and leaves exactly the
    // connect and disconnect lines at the end of the console.
    myDebuggingFixture.assertConsoleTextEndsWith("Debugger connected to tcp:localhost:4242\n" +
                                                 "Debugger disconnected\n");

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

    // Stopping the session at the breakpoint disconnects from the remote target.
    getSession().stop();

    waitForEvent(state, STOPPED);

    // Between the connect and disconnect lines the console may hold one of two remote error lines
    // followed by an empty line, or nothing; $ requires the disconnect line to be last.
    myDebuggingFixture.assertConsoleTextMatches(
      ".*Debugger connected to tcp:localhost:4242\n" +
      "(?:(?:Remote communication error\\.  Target disconnected\\.: .*|Remote connection closed)\n\n)?" +
      "Debugger disconnected\n$");
  }

  @Test
  public void testCollectingFrames() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_VALUES_BEGIN);

    startDebugSessionAndWaitForPause("values");
    // Paused inside values, the active stack's top frame must point at LINE_VALUES_BEGIN in
    // FILE_MAIN.
    XSuspendContext context = myDebuggingFixture.getSession().getSuspendContext();
    assertNotNull(context.getActiveExecutionStack());
    assertNotNull(context.getActiveExecutionStack().getTopFrame());
    assertEquals(myProjectMarkup.FILE_MAIN, context.getActiveExecutionStack().getTopFrame().getSourcePosition().getFile());
    assertEquals(myProjectMarkup.LINE_VALUES_BEGIN, context.getActiveExecutionStack().getTopFrame().getSourcePosition().getLine());

    List<XStackFrame> frames = myDebuggingFixture.collectFrames(context.getActiveExecutionStack());

    CidrDebuggingFixture.assertFramePresentationMatches(frames.get(0), "values.*");
    CidrDebuggingFixture.assertFramePresentationMatches(frames.get(1), "main.*");

    // The top frame of the stack and the first collected frame must be the same object, so
    // collecting frames reuses the top frame instead of building a second one.
    assertSame(context.getActiveExecutionStack().getTopFrame(), frames.get(0));
  }

  @Test
  public void testCollectingDeepStacks() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_FRAMES);
    startDebugSessionAndWaitForPause("deep_frames");

    final List<XStackFrame> frames = myDebuggingFixture.collectFrames();

    // The deep_frames run is expected to produce at least 5 + 1000 frames, here 1005.
    assertTrue("Not enough frames: " + frames.size(), frames.size() >= 5 + 1000);

    // Each frame's index must equal its position in the list, which rules out gaps or repeats
    // across the whole stack.
    for (int i = 0; i < frames.size(); i++) {
      CidrStackFrame each = (CidrStackFrame)frames.get(i);
      assertEquals(i, each.getFrame().getIndex());
    }
  }

  @Test
  public void testErrorDuringFrameCollection() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_VALUES_BEGIN);
    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = startDebugSessionAndWaitForPause("values");

    // ThrowInTest makes the debug process fail when collecting frames; the top frame is still
    // available from the stack, but collecting frames must give no frames and the error user
    // exception.
    ThrowInTest.throwOn(getSession().getDebugProcess(), CidrDebugProcess.THROW_ON_FRAME_COLLECTION, true);

    XExecutionStack thread = XDebuggerAssertions.getActiveThread(getSession());
    assertNotNull(thread);
    CidrDebuggingFixture.assertFramePresentationMatches(thread.getTopFrame(), "values.*");

    Pair<List<XStackFrame>, String> framesWithError = collectFramesWithError(thread, TIMEOUT);
    assertEmpty(framesWithError.first);
    assertEquals("user exception", framesWithError.second);

    getSession().stepOver(false);

    waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);

    // Calling throwOn again with false changes the injected failure; collecting frames must then
    // report Execution exception and still give no frames.
    ThrowInTest.throwOn(getSession().getDebugProcess(), CidrDebugProcess.THROW_ON_FRAME_COLLECTION, false);
    thread = XDebuggerAssertions.getActiveThread(getSession());

    assertNotNull(thread);
    CidrDebuggingFixture.assertFramePresentationMatches(thread.getTopFrame(), "values.*");

    framesWithError = collectFramesWithError(thread, TIMEOUT);
    assertEmpty(framesWithError.first);
    assertEquals("Execution exception", framesWithError.second);
  }

  @Test
  public void testNonLibraryFrames() throws Exception {
    // Hides library frames through setShowLibraryStackFrames, which restores the old value on
    // teardown.
    setShowLibraryStackFrames(false);

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_SHARED, myProjectMarkup.LINE_SHARED_MAIN_BEGINNING);
    startDebugSessionAndWaitForPause();
    XSuspendContext context = myDebuggingFixture.getSession().getSuspendContext();
    XExecutionStack stack = context.getActiveExecutionStack();
    List<XStackFrame> framesFromZeroIndex = myDebuggingFixture.collectFrames(stack);

    XDebuggerTestUtil.XTestStackFrameContainer container = new XDebuggerTestUtil.XTestStackFrameContainer();
    // Requests frames starting at the count already collected from index 0; the result must be
    // empty, so the filtered stack offers no frames past its end.
    stack.computeStackFrames(framesFromZeroIndex.size(), container);
    List<XStackFrame> framesFromSizeIndex = container.waitFor(TIMEOUT).first;
    assertEmpty(framesFromSizeIndex);
  }

  @Test
  public void testFrameToSelectWithLibraryFiltering() throws Exception {
    // With library frames hidden, the frame to select, if the container was given one, must equal
    // the top frame.
    setShowLibraryStackFrames(false);

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_FRAMES);
    startDebugSessionAndWaitForPause("deep_frames");
    XSuspendContext context = myDebuggingFixture.getSession().getSuspendContext();
    XExecutionStack stack = context.getActiveExecutionStack();

    XDebuggerTestUtil.XTestStackFrameContainer container = new XDebuggerTestUtil.XTestStackFrameContainer();
    stack.computeStackFrames(0, container);
    Pair<List<XStackFrame>, String> frames = container.waitFor(TIMEOUT);

    XStackFrame topFrame = frames.first.get(0);
    // A null frameToSelect is accepted as well as the top frame, compared with equals.
    assertTrue(container.frameToSelect == null || container.frameToSelect.equals(topFrame));
  }

  @Test
  public void testErrorDuringFrameVariablesCollection() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_VALUES_BEGIN);
    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = startDebugSessionAndWaitForPause("values");

    CidrStackFrame frame = (CidrStackFrame)myDebuggingFixture.collectFrames().get(0);
    // Makes variable collection of the top frame fail; collecting its variables must then report
    // user exception.
    ThrowInTest.throwOn(frame, CidrStackFrame.THROW_ON_VARIABLES_COLLECTION, true);
    assertVarCollectingError(frame, "user exception");

    getSession().stepOver(false);

    waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);

    frame = (CidrStackFrame)myDebuggingFixture.collectFrames().get(0);
    // After a step the frame is collected again and the failure is switched with false, which must
    // be reported as Execution exception.
    ThrowInTest.throwOn(frame, CidrStackFrame.THROW_ON_VARIABLES_COLLECTION, false);
    assertVarCollectingError(frame, "Execution exception");
  }

  @Test
  public void testStepIntoFunctionWithNoSource() throws Exception {
    // A plain step into at a call of a function without source must not enter it.
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_SOURCELESS_CALL);
    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = startDebugSessionAndWaitForPause();

    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_SOURCELESS_CALL);

    getSession().stepInto();

    waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);

    // The step is expected to stop on the line right after the call.
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_SOURCELESS_CALL + 1);
  }

  @Test
  public void testForceStepIntoFunctionWithNoSource() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_SOURCELESS_CALL);
    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = startDebugSessionAndWaitForPause();

    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_SOURCELESS_CALL);

    // forceStepInto enters the function even though it has no source.
    getSession().forceStepInto();

    waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);

    CidrStackFrame stackFrame = (CidrStackFrame)getSession().getCurrentStackFrame();
    // The current frame must be disassembly without a source file; stepping out must then bring
    // the session back to main in main's file.
    assertFalse("Must be disassembly", stackFrame.hasSourceFile());

    getSession().stepOut();

    waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);

    checkIsInMainCppMain();
  }

  @Test
  public void testAddressBreakpointInsideSourcelessFunction() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_DOUBLE_SOURCELESS_CALL_2);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_DOUBLE_SOURCELESS_CALL_3);
    // Breakpoints on the second and third call sites: the test starts at the second, and the
    // resume after placing the address breakpoint is expected to stop at the third.
    BlockingQueue<CidrDebuggingFixture.DebuggerState> state = startDebugSessionAndWaitForPause("double_sourceless");

    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_DOUBLE_SOURCELESS_CALL_2);

    // step into my_sourceless1
    getSession().forceStepInto();

    waitForEvent(state, CidrDebuggingFixture.DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);

    // add a breakpoint inside my_sourceless1 at the position with no source
    XSourcePosition pos = checkAndLoadDisasmPosition(getDebugProcess());

    // The address breakpoint is placed on the memory document position returned above, using its
    // file and line like any line breakpoint.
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

    Pair<List<XStackFrame>, XStackFrame> frames = XDebuggerAssertions.collectFramesWithSelected(getSession(), TIMEOUT);
    // Stepping over the third call site is expected to stop inside my_sourceless1, which shows the
    // address breakpoint placed earlier still takes effect.
    assertThat(((CidrStackFrame)frames.first.get(0)).getFrame().getFunction()).matches("^(_)?my_sourceless1\\b.*");
  }

  /**
   * Records a disassembly position inside my_sourceless2 while paused there, then from inside
   * my_sourceless1 jumps execution to that position; the top frame must then be my_sourceless2,
   * and after running on to the third call site result_1 must read 2.
   */
  @Test
  public void testJumpToAddressInsideSourcelessFunction() throws Exception {
    CidrDebugProjectMarkup markup = myProjectMarkup;
    toggleBreakpoint(getProject(), markup.FILE_MAIN, markup.LINE_DOUBLE_SOURCELESS_CALL_1);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("double_sourceless");
    assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_DOUBLE_SOURCELESS_CALL_1);

    getSession().forceStepInto();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);
    Pair<List<XStackFrame>, XStackFrame> frames = collectFramesWithSelected(getSession(), TIMEOUT);
    Assertions.assertThat(((CidrStackFrame)frames.first.get(0)).getFrame().getFunction()).matches("^(_)?my_sourceless2\\b.*");

    // The my_sourceless2 frame is kept so that its thread can be passed to jumpToLine later, after
    // the session has moved on.
    CidrStackFrame stack = (CidrStackFrame) getSession().getCurrentStackFrame();
    assertNotNull(stack);
    XSourcePosition targetPos = checkAndLoadDisasmPosition(getDebugProcess());

    toggleBreakpoint(getProject(), markup.FILE_MAIN, markup.LINE_DOUBLE_SOURCELESS_CALL_2);
    getSession().resume();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);
    assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_DOUBLE_SOURCELESS_CALL_2);

    getSession().forceStepInto();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);
    frames = collectFramesWithSelected(getSession(), TIMEOUT);
    Assertions.assertThat(((CidrStackFrame)frames.first.get(0)).getFrame().getFunction()).matches("^(_)?my_sourceless1\\b.*");
    // Loads the current disassembly position of my_sourceless1 and checks it has no source; the
    // returned position is not used.
    checkAndLoadDisasmPosition(getDebugProcess());

    // jumpToLine must accept the jump, after which the session resumes and pauses again.
    assertTrue(myDebuggingFixture.myDebugProcess.jumpToLine(stack.getThread(), targetPos.getFile(), targetPos.getLine()));
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);
    frames = collectFramesWithSelected(getSession(), TIMEOUT);
    Assertions.assertThat(((CidrStackFrame)frames.first.get(0)).getFrame().getFunction()).matches("^(_)?my_sourceless2\\b.*");

    toggleBreakpoint(getProject(), markup.FILE_MAIN, markup.LINE_DOUBLE_SOURCELESS_CALL_3);
    getSession().resume();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);
    assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_DOUBLE_SOURCELESS_CALL_3);

    assertVariableValue(collectVars(0), "result_1", "2");
  }

  /**
   * Requires the current frame to have no source position and returns its disassembly position,
   * after asserting that the position belongs to a memory document of the debug process and is an
   * address position. It asks that position to load and waits up to TIMEOUT for the memory
   * document, so callers can set a breakpoint on the position or jump to it right after.
   */
  @NotNull
  private static XSourcePosition checkAndLoadDisasmPosition(@NotNull final CidrDebugProcess debugProcess) {
    CidrStackFrame stack = (CidrStackFrame) debugProcess.getSession().getCurrentStackFrame();
    assertNull("Source position must be null", stack.getSourcePosition());
    XSourcePosition pos = stack.getDisasmPosition();
    assertNotNull("Disasm position must not be null", pos);

    CidrMemoryDoc<?> memoryDoc = debugProcess.fileToMemoryDoc(pos.getFile());
    assertNotNull("Disasm position must be in a memory doc", memoryDoc);

    final CidrMemoryDoc.AddressPosition addressPosition = assertInstanceOf(pos, CidrMemoryDoc.AddressPosition.class);
    addressPosition.requestLoading();
    memoryDoc.waitForLoad(TIMEOUT);
    return pos;
  }

  @Test
  public void testSteppingOutOfMain() throws Exception {
    // Starts paused at the beginning of func; the first step out returns to main, the second
    // leaves main.
    CidrDebugProjectMarkup markup = myProjectMarkup;
    toggleBreakpoint(getProject(), markup.FILE_MAIN, markup.LINE_FUNC_BEGINNING);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("func");
    assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_FUNC_BEGINNING);

    getSession().stepOut();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);
    // The step out lands on the call line itself or on the line after it, as offsetAfterStepOut
    // decides.
    assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_MAIN_FUNC_CALL + offsetAfterStepOut());

    getSession().stepOut();
    waitForEvent(state, RESUMED);
    // Only RESUMED is awaited here when stepping does not work well with libc debug info;
    // otherwise the second step out must end the program.
    if (!steppingWorksWellWithLibcDebugInfo()) {
      return;
    }
    waitForEvent(state, STOPPED);
  }

  /**
   * Gives 0 for the MSVC runtime on x86 and 1 otherwise, so the step out of func stops on
   * LINE_MAIN_FUNC_CALL + 0 or + 1; being protected, a subclass can override it.
   */
  protected int offsetAfterStepOut() {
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
    // LLDB on the MSVC runtime is expected to need 7 step outs before reaching main here;
    // elsewhere a single step out is enough.
    if (myBackend == DebuggerDriverKind.LLDB && isMSVCRuntime()) {
      stepOutCount = 7;
    }
    doTestSteppingOutSkippingSourcelessFrames("sourceless_recurse_indirect7", stepOutCount);
  }

  @Test
  public void testSteppingOutSkippingRecursiveSourcelessFrames() throws Exception {
    int stepOutCount = 1;
    // The direct recursion needs 8 step outs with LLDB on the MSVC runtime, one more than the
    // indirect chain above.
    if (myBackend == DebuggerDriverKind.LLDB && isMSVCRuntime()) {
      stepOutCount = 8;
    }
    doTestSteppingOutSkippingSourcelessFrames("sourceless_recurse_direct7", stepOutCount);
  }

  /**
   * Breaks on LINE_HELLO_FROM_SOURCELESS in the code that funName reaches, steps out stepOutCount
   * times waiting for RESUMED then PAUSED each time, and then requires main in main's file. A
   * final step out ends the program, waited for only when stepping works well with libc debug
   * info.
   */
  public void doTestSteppingOutSkippingSourcelessFrames(@NotNull String funName, int stepOutCount) throws Exception {
    CidrDebugProjectMarkup markup = myProjectMarkup;
    toggleBreakpoint(getProject(), markup.FILE_MAIN, markup.LINE_HELLO_FROM_SOURCELESS);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause(funName);
    assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_HELLO_FROM_SOURCELESS);

    // Each round waits for both events before the next step; stepping again while the session is
    // still running would leave the queue out of step with the commands.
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
   * Steps over from LINE_HELLO_FROM_SOURCELESS and expects the session to come back out in main,
   * past the sourceless frames that called hello_from_sourceless, without stopping in them.
   */
  public void doTestSteppingOverSkippingSourcelessFrames(@NotNull String funName) throws Exception {
    CidrDebugProjectMarkup markup = myProjectMarkup;
    toggleBreakpoint(getProject(), markup.FILE_MAIN, markup.LINE_HELLO_FROM_SOURCELESS);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause(funName);
    assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_HELLO_FROM_SOURCELESS);

    getSession().stepOver(false);
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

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
    // Skipped for LLDB.
    assumeBackendKind().isNotLLDB();
    CidrDebugProjectMarkup markup = myProjectMarkup;
    toggleBreakpoint(getProject(), markup.FILE_MAIN, markup.LINE_HELLO_FROM_SOURCELESS);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("sourceless_hello");
    assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_HELLO_FROM_SOURCELESS);

    getSession().forceStepInto();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);
    if (((CidrStackFrame)getSession().getCurrentStackFrame()).getFrame().getFunction().matches("^hello_from_sourceless\\b.*")) {
      // Still in hello_from_sourceless on the next line: step into once more to reach the sourceless frame
      assertCurrentPosition(getSession(), markup.FILE_MAIN, markup.LINE_HELLO_FROM_SOURCELESS + 1);
      getSession().forceStepInto();
      waitForEvent(state, RESUMED);
      waitForEvent(state, PAUSED);
    }

    // The top frame is the sourceless function and main is directly below it, so a single step out
    // must return to main.
    Pair<List<XStackFrame>, XStackFrame> frames = collectFramesWithSelected(getSession(), TIMEOUT);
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
    // Non-MSVC runtimes use the frame-by-frame checker with depth 7; the MSVC runtime uses a
    // depth-4 function and a DSL command file instead.
    if (!isMSVCRuntime()) {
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
    // Skipped unless the runtime is MSVC and skipped on aarch64, as the two assumption messages
    // state.
    Assume.assumeTrue("This is only for the MSVC toolchain, which have different sourceless behaviour from *nix dbgs.", isMSVCRuntime());
    Assume.assumeFalse("Unfortunately, we cannot perform step-out in LLDB on win-arm64 (CPP-34448)", isArchAarch64());

    // Library frames are shown so that the stack text handed to the verifier includes frames that
    // have no source.
    setShowLibraryStackFrames(true);
    CidrDebugProjectMarkup markup = myProjectMarkup;
    toggleBreakpoint(getProject(), markup.FILE_MAIN, markup.LINE_HELLO_FROM_SOURCELESS);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause(funName);
    // Hands the session's step operations and the command file for the current architecture to
    // verifyStepping.
    verifyStepping(getDSLDebuggerCommands(state), getCommandsFile(fileNamePrefix));
  }

  /**
   * Builds the path under the test data folder from the architecture id and the prefix; for
   * example the prefix sourceless_recurse_stepping_out_direct gives
   * stepping/msvc-<id>/debug-session/sourceless_recurse_stepping_out_direct.txt.
   */
  @NotNull
  private File getCommandsFile(@NotNull String fileNamePrefix) {
    return myTestDataFixture.getTestDataFile(
      String.format("stepping/msvc-%s/debug-session/%s.txt", myDebuggingFixture.getArchitectureType().getId(), fileNamePrefix));
  }

  /**
   * Debugger commands that the DSL verifier runs against the current session.
   */
  @NotNull
  private DSLDebuggerCommands getDSLDebuggerCommands(BlockingQueue<DebuggerState> state) {
    return new DSLDebuggerCommands() {
      @Override
      public void stepInto() throws Exception {
        // Uses force step into so that calls into functions without source are entered, then waits
        // for the step to finish.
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
        // stepOver(true) ignores breakpoints during the step, unlike the stepOver(false) calls
        // elsewhere in this class.
        getSession().stepOver(true);
        waitForEvent(state, DebuggerState.RESUMED);
        waitForEvent(state, PAUSED);
      }

      @Override
      public void end() throws Exception {
        // end is a step out that must finish the program, so it waits for STOPPED instead of
        // PAUSED.
        getSession().stepOut();
        waitForEvent(state, DebuggerState.RESUMED);
        waitForEvent(state, STOPPED);
      }

      @Override
      public @NotNull String getStack() {
        // Joins the function names of all current frames, top first, one per line, for the
        // verifier to compare with the file.
        Pair<List<XStackFrame>, XStackFrame> frames = collectFramesWithSelected(getSession(), TIMEOUT);
        return frames.first.stream()
          .map(it -> ((CidrStackFrame)it).getFrame().getFunction())
          .collect(Collectors.joining("\n"));
      }
    };
  }

  /**
   * Enters a chain of depth + 1 sourceless frames below main with force step into, then leaves it
   * one frame at a time with step out or step over, checking at each step that the top frame is a
   * sourceless_recurse function without source and, while the stack is deep enough, that the frame
   * below the chain is main. After the loop the top frame must be main_sourceless, one more step
   * out returns to main, and a last step out ends the program when libc stepping allows.
   */
  public void doTestSteppingThroughSourcelessFrames(@NotNull final String param, final int depth, boolean useStepOver) throws Exception {
    assumeFalse("MSVC toolchain has another tests, see doTestSteppingThroughSourcelessFramesForMSVCRuntime method", isMSVCRuntime());

    setShowLibraryStackFrames(true);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_HELLO_FROM_SOURCELESS);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause(param);

    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_HELLO_FROM_SOURCELESS);

    getSession().forceStepInto();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

    // isGCC is derived from where the force step into stopped, not from the toolchain: it is true
    // when the session is still in hello_from_sourceless, in which case it must be on the next
    // line and another force step into is needed to enter the sourceless code.
    boolean isGCC = ((CidrStackFrame)getSession().getCurrentStackFrame()).getFrame().getFunction().matches("^hello_from_sourceless\\b.*");

    if (isGCC) {
      assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_HELLO_FROM_SOURCELESS + 1);

      getSession().forceStepInto();
      waitForEvent(state, RESUMED);
      waitForEvent(state, PAUSED);
    }

    // Worked example for depth 7: numSourcelessFrames is 8 and the outer loop runs frame = 7 down
    // to 1, seven rounds, with main expected at index frame + 1 in each.
    int numSourcelessFrames = depth + 1;
    // With step out each round is one step; with step over it is 6 steps, or 3 when isGCC.
    int stepsPerFrame = !useStepOver ? 1 : !isGCC ? 6 : 3;
    for (int frame = numSourcelessFrames - 1; frame > 0; frame--) {
      for (int step = 0; step < stepsPerFrame; step++) {
        // TIMEOUT bounds the wait for the frames and the selected frame.
        final Pair<List<XStackFrame>, XStackFrame> frames = collectFramesWithSelected(getSession(), TIMEOUT);
        // Index frame + 1 is where main is expected while frame sourceless frames sit above it;
        // with frame 7 that is index 8.
        if (frames.first.size() > frame + 1) {
          String function = ((CidrStackFrame)frames.first.get(frame + 1)).getFrame().getFunction();
          // On the last step of the first round a frame other than main at that index skips the
          // iteration; continue also skips this iteration's step command, so that round takes one
          // step fewer.
          if (frame == numSourcelessFrames - 1 && step == stepsPerFrame - 1 && !function.matches("^main\\b.*")) {
            // the last step of the outermost frame may leave main already; skip this step's checks
            continue;
          }
          // In the last round, frame 1, the function at index 2 is not checked.
          if (frame != 1) {
            assertThat(function).matches("^main\\b.*");
          }
        }
        else {
          // When the stack is too shallow to have index frame + 1, a count of 3 becomes 4, which
          // changes this round and every later round.
          if (stepsPerFrame == 3) {
            stepsPerFrame = 4;
          }
        }
        // Whatever the depth, the top frame must stay a sourceless_recurse function with no source
        // until the loop ends.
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

    // After all rounds only main_sourceless remains above main, and it too has no source.
    final Pair<List<XStackFrame>, XStackFrame> frames = collectFramesWithSelected(getSession(), TIMEOUT);
    assertNull(frames.first.get(0).getSourcePosition());
    assertThat(((CidrStackFrame)frames.first.get(0)).getFrame().getFunction()).matches("^(_)?main_sourceless\\b.*");

    getSession().stepOut();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

    checkIsInMainCppMain();
    getSession().stepOut();
    waitForEvent(state, RESUMED);
    if (!steppingWorksWellWithLibcDebugInfo()) return;
    waitForEvent(state, STOPPED);
  }

  @Test
  public void testJumpToLine() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_PRE_FUNC_CALL);
    final BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("func");
    // The support check is made after the session has paused, since it asks the running debug
    // process.
    assumeTrue(getDebugProcess().supportsJumpToLine());

    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_PRE_FUNC_CALL);

    CidrStackFrame stack = (CidrStackFrame)getSession().getCurrentStackFrame();
    assertNotNull(stack);

    // The jump from the line before the call to the call line must be accepted; the session then
    // resumes and pauses on LINE_MAIN_FUNC_CALL.
    assertTrue(myDebuggingFixture.myDebugProcess.jumpToLine(stack.getThread(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_FUNC_CALL));

    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_FUNC_CALL);
  }

  @Test
  public void testConsoleCommandCompletionTopLevelCommand() throws Exception {
    // Only GDB and LLDB are checked, since the expected completions are their own commands.
    assumeTrue(myBackend == DebuggerDriverKind.GDB || myBackend == DebuggerDriverKind.LLDB);

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    startDebugSessionAndWaitForPause();

    // Each expected completion is checked for the typed prefix and, inside
    // doTestCompleteConsoleCommand, again with a leading space.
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
      // The offset puts the cursor inside the word, so only the text before it counts: infer with
      // offset 3 completes inf to info and inferior, and break- with offset 3 completes bre to
      // break and break-range.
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
      // After a full command the next word completes to its subcommands: info pr must offer four
      // GDB subcommands, and breakpoint l must offer list in LLDB.
      doTestCompleteConsoleCommand("info pr", "pretty-printer", "probes", "proc", "program");
    }
    else {
      doTestCompleteConsoleCommand("breakpoint l", "list");
    }
  }

  /**
   * Uses the end of the command as the cursor offset; for example bre gives offset 3.
   */
  protected void doTestCompleteConsoleCommand(@NotNull String command, String @NotNull ... expectedCompletions) {
    doTestCompleteConsoleCommand(command, command.length(), expectedCompletions);
  }

  /**
   * Asks the debug process for completions of the command with the cursor at offset and requires
   * every expected entry among them, extra entries being allowed. The fresh EmptyProgressIndicator
   * serves both requests, as nothing cancels it.
   */
  protected void doTestCompleteConsoleCommand(@NotNull String command, int offset, String @NotNull ... expectedCompletions) {
    final CidrDebugProcess debugProcess = (CidrDebugProcess)getSession().getDebugProcess();
    final ProgressIndicator progressIndicator = new EmptyProgressIndicator();
    List<String> completions = debugProcess.completeConsoleCommand(command, offset, progressIndicator).list;
    assertContainsElements(completions, Arrays.asList(expectedCompletions));

    // The second request prepends a space and moves the offset by one, so completion must give the
    // same entries when the line starts with whitespace.
    completions = debugProcess.completeConsoleCommand(" " + command, 1 + offset, progressIndicator).list;
    assertContainsElements(completions, Arrays.asList(expectedCompletions));
  }

  /**
   * selectDriver picks the GDB prompt or the LLDB prompt, both with a trailing space.
   */
  private @NotNull String getExpectedPromptValue() {
    return selectDriver("(gdb) ", "(lldb) ");
  }

  @Test
  public void testConsolePromptHidingOnResume() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("loop");
    // Waits for pending debugger and Swing events so the console has caught up with the pause
    // before its prompt is read.
    myDebuggingFixture.waitForDebuggerAndSwingEvents();
    final CidrDebugProcess debugProcess = (CidrDebugProcess)getSession().getDebugProcess();
    // Skipped when the debug process has no debugger console.
    assumeTrue("Debug console is not supported", debugProcess.getDebuggerConsole() != null);
    assertEquals(getExpectedPromptValue(), debugProcess.getDebuggerConsole().getPrompt());

    getSession().resume();
    waitForEvent(state, RESUMED);
    myDebuggingFixture.waitForDebuggerAndSwingEvents();
    // While the program runs the console prompt must be empty.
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
    // The second pause at main's end must bring the prompt back.
    assertEquals(getExpectedPromptValue(), debugProcess.getDebuggerConsole().getPrompt());

    getSession().resume();
    waitForEvent(state, RESUMED);
    waitForEvent(state, STOPPED);
    myDebuggingFixture.waitForDebuggerAndSwingEvents();
    // Once the program has ended the prompt must be empty again.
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
   * Kills the backend process with SIGKILL, either while paused at a breakpoint or while the
   * program runs, and expects the session to stop and a notification that mentions SIGKILL and
   * offers a Restart link. Runs only on Unix and only when the local system is not Windows, since
   * the signal is sent through UnixProcessManager.
   */
  public void doTestDebuggerCrash(boolean useBreakpoint) throws Exception {
    assumeSystem().isUnix();
    SystemAssumption.assumeLocalSystem().isNotWindows();

    BlockingQueue<DebuggerState> state;
    // The queue is taken from whichever start path runs, so the STOPPED event can be awaited the
    // same way in both cases.
    if (useBreakpoint) {
      //noinspection ConstantConditions
      toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
      state = startDebugSessionAndWaitForPause("loop");
    } else {
      // Without a breakpoint the test waits until the session is running, so the kill hits a
      // running program.
      state = myDebuggingFixture.startDebugSession("loop");
      waitForSessionToRun(getDebugProcess());
    }

    final FutureResult<Notification> notificationFuture = new FutureResult<>();
    // Subscribes before the kill so the notification cannot be missed; the connection is released
    // with the test root disposable, and only a notification whose content has both SIGKILL and
    // the Restart link completes the future.
    getProject().getMessageBus().connect(getTestRootDisposable()).subscribe(Notifications.TOPIC, new Notifications() {
      @Override
      public void notify(@NotNull Notification notification) {
        String content = notification.getContent();
        if (content.contains("SIGKILL") && content.contains("<a href=\"Restart\">")) {
          notificationFuture.set(notification);
        }
      }
    });

    // The handler belongs to the debugger driver, not the debuggee; its pid is a long and is cast
    // to int for sendSignal.
    BaseProcessHandler<?> processHandler = getDebugProcess().getDriverInTests().getProcessHandler();
    long pid = processHandler.getProcess().pid();
    UnixProcessManager.sendSignal((int)pid, UnixProcessManager.SIGKILL); // We are testing killed driver here
    assertTrue("Expected debugger process to terminate due to SIGKILL", waitFor(processHandler));

    myDebuggingFixture.waitForDebuggerAndSwingEvents();

    // The session must reach STOPPED after its driver died.
    waitForEvent(state, STOPPED);

    // The matching notification must have arrived within the wait.
    assertNotNull(waitFor(notificationFuture));
  }

  @Test
  public void testCollectingReturnValue() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_GET_STRUCT_POINTER);
    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("return_structs");

    // Steps out of the function that returns a struct pointer, so the top frame is then the caller
    // that received the value.
    getSession().stepOut();
    waitForEvent(state, RESUMED);
    waitForEvent(state, PAUSED);

    CidrSuspendContext context = (CidrSuspendContext)myDebuggingFixture.getSession().getSuspendContext();
    List<XStackFrame> frames = myDebuggingFixture.collectFrames(context.getActiveExecutionStack());

    List<XValue> variables = collectChildren(frames.get(0));
    assertVariablesContain(variables, CidrDebuggerBundle.message("debug.function.return.value"));

    // Every frame below the top must lack the return value node; only the frame that received the
    // value shows it.
    for (int i = 1; i < frames.size(); i++) {
      variables = collectChildren(frames.get(i));
      assertVariablesDontContain(variables, CidrDebuggerBundle.message("debug.function.return.value"));
    }
  }

  @Test
  public void testReadRegisters() throws Exception {
    // Register display is a global setting, so its old value is read first and restored in finally
    // even when an assertion fails.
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
          // GDB and LLDB must show every register value as lowercase hex starting with 0x; other
          // backends are only required to list some registers.
          assertVariableValueMatches(register, null, null, "0x[0-9a-f]+.*", null, null);
        }
      }
    }
    finally {
      CidrDebuggerSettings.getInstance().setShowRegisters(showRegistersDefault);
    }
  }

  @Test
  public void testWriteRegister() throws Exception {
    var showRegistersDefault = CidrDebuggerSettings.getInstance().isShowRegisters();
    CidrDebuggerSettings.getInstance().setShowRegisters(true);
    try {
      toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

      startDebugSessionAndWaitForPause();
      CidrSuspendContext context = (CidrSuspendContext)myDebuggingFixture.getSession().getSuspendContext();
      CidrStackFrame frame = context.getActiveExecutionStack().getTopFrame();

      List<XValue> registers = getRegisters(frame);
      // Takes the first register and writes 1 and then 2 into it through its modifier, rereading
      // the registers after each write. The regex 0x0+1.* needs at least one zero after 0x, so a
      // padded value such as 0x0000000000000001 matches while 0x1 does not.
      XValue register = ContainerUtil.getFirstItem(registers);
      assertNotNull(register);
      String registerName = ((XNamedValue)register).getName();

      CidrModificationCallback callback = new CidrModificationCallback();
      register.getModifier().setValue(new XExpressionImpl("1", null, null, EvaluationMode.EXPRESSION), callback);
      // await only reports that a callback arrived in time; an error also releases the latch, so
      // the value check that follows is what catches a failed write.
      assertTrue("Register modification takes too long", callback.await());

      registers = getRegisters(frame);
      assertVariableValueMatches(registers, registerName, "0x0+1.*");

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
   * One-shot latch released by either outcome, success or error; await waits up to TIMEOUT
   * milliseconds and gives false if neither came, and since a latch cannot be reset a new instance
   * is created for each write.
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
      return myLatch.await(TIMEOUT, TimeUnit.MILLISECONDS);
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

      // Evaluates the expression that the register node supplies for itself; the evaluation must
      // finish without an error message.
      XValue register = registers.getFirst();
      Pair<XValue, String> evaluate = XDebuggerTestUtil.evaluate(getSession(), register.getEvaluationExpression(), TIMEOUT);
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

  /**
   * Runs only on Unix with a local system other than macOS. Keeps both processes attached after
   * fork and follows either the child or the parent, with breakpoints on both branches, so the
   * first pause must be on the followed side.
   */
  private void doTestForkedProcess(boolean followChild) throws Exception {
    assumeSystem().isUnix();
    SystemAssumption.assumeLocalSystem().isNotMac();
    CidrDebuggerSettings.getInstance().setFollowChildOnFork(followChild);
    CidrDebuggerSettings.getInstance().setDetachOnFork(false);

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_FORK_PARENT);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_FORK_CHILD);
    startDebugSessionAndWaitForPause("fork_process");
    // The support check comes after the session starts because it asks the running debug process.
    assumeTrue(myDebuggingFixture.getDebugProcess().supportsDebuggingForkedProcess());
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN,
                          followChild ? myProjectMarkup.LINE_MAIN_FORK_CHILD : myProjectMarkup.LINE_MAIN_FORK_PARENT);
    // selectDriver gives 2 threads for GDB and 1 for LLDB.
    int expectedThreadCount = selectDriver(2, 1);
    assertSize(expectedThreadCount, collectThreads(getSession()));
  }

  @Test
  public void testFrameVariablesOrder() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_FRAME_VARS_ORDER);
    waitForResolve();
    startDebugSessionAndWaitForPause("frame_vars_order");
    List<XValue> vars = collectVars(0);
    // mapNotNull drops values that have no name; the rest must come in exactly this order, this
    // first and then g back to b.
    List<String> names = ContainerUtil.mapNotNull(vars, it -> it instanceof XNamedValue namedValue ? namedValue.getName() : null);
    assertEquals(List.of("this", "g", "f", "e", "d", "c", "b"), names);
  }

  @Test
  public void testMissingThisVariable() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_CLASS1, myProjectMarkup.LINE_CLASS1_SET_VALUE);
    waitForResolve();
    startDebugSessionAndWaitForPause("class1");
    List<XValue> vars = collectVars(0);
    CidrDebuggingFixture.findVar(vars, "this");
  }

  @Test
  public void testAttachCallsConfigurators() throws Exception {
    assumeDebugger().supportsLocalAttach();

    AtomicBoolean configureBeforeTargetLoaded = new AtomicBoolean(false);
    AtomicBoolean configure = new AtomicBoolean(false);
    AtomicBoolean configureAfterSessionCreated = new AtomicBoolean(false);

    // The configurator is registered only for this test and removed with the test root disposable;
    // each hook sets its own flag, and all three must have run by the first pause after attaching.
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
    ProcessInfo info = new ProcessInfo(handlerAndPid.second, "", "", "");
    BlockingQueue<DebuggerState> state = myDebuggingFixture.attachDebugSession(getProject(), info);
    waitForEvent(state, PAUSED);

    // Each flag is checked separately, so a failure names the hook that was not called.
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
    // Attaching must give the debug process an alternative source handler, asserted only to be
    // non-null.
    assertNotNull(getSession().getDebugProcess().getAlternativeSourceHandler());
  }

  @Test
  public void testStepIntoWithStepFilters() throws Exception {
    boolean oldValue;
    // The registry value is global, so its old value is read before the change and restored in
    // finally even if the test fails.
    RegistryValue registryValue = Registry.get("cidr.debugger.stepFilters");
    oldValue = registryValue.asBoolean();
    try {
      registryValue.setValue(true);
      toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_STEP_FILTERS);

      BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("step_filters");

      getSession().stepInto();

      waitForEvent(state, DebuggerState.RESUMED);
      waitForEvent(state, PAUSED);
      // With step filters on, each step into is expected to stay in main and advance exactly one
      // line.
      assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_STEP_FILTERS + 1);

      getSession().stepInto();

      waitForEvent(state, DebuggerState.RESUMED);
      waitForEvent(state, PAUSED);
      // The second step must also stay in main, now two lines below the breakpoint.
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
      // forceStepInto is expected to leave the line sequence of main, so the first stop must not
      // be the next line.
      assertNotEquals(myProjectMarkup.LINE_MAIN_STEP_FILTERS + 1, getSession().getCurrentPosition().getLine());
    } finally {
      registryValue.setValue(oldValue);
    }
  }

  @Test
  public void testProgramFramesHaveModule() throws Exception {
    // The expected module is the executable's file name without directories, compared with the
    // module of the top frame at main's start.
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
    // The expected values assume hit n sees k = n - 1: EqualTo 3 stops once, on the third hit,
    // where k is 2.
    doTestBreakpointHitCount(CidrBreakpointHitCountMode.EqualTo, 3, List.of("2"));
  }

  @Test
  public void testBreakpointHitCountGreaterThanOrEqualTo() throws Exception {
    // GreaterThanOrEqualTo 7 stops on every hit from the seventh on, with k from 6 to 9, before
    // the program ends.
    doTestBreakpointHitCount(CidrBreakpointHitCountMode.GreaterThanOrEqualTo, 7, List.of("6", "7", "8", "9"));
  }

  @Test
  public void testBreakpointHitCountMultipleOf() throws Exception {
    // MultipleOf 3 stops on hits 3, 6 and 9, where k is 2, 5 and 8.
    doTestBreakpointHitCount(CidrBreakpointHitCountMode.MultipleOf, 3, List.of("2", "5", "8"));
  }

  /**
   * With a multiple of 0 the session is expected to run to STOPPED without ever pausing at the
   * breakpoint.
   */
  @Test
  public void testBreakpointHitCountMultipleOfZero() throws Exception {
    XLineBreakpoint breakpoint = toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_FOR_LOOP);
    assertNotNull(breakpoint);
    int hitValue = 0;
    setBreakpointHitProperty(breakpoint, CidrBreakpointHitCountMode.MultipleOf, hitValue);

    BlockingQueue<DebuggerState> stateQueue = myDebuggingFixture.startDebugSessionWithListener("forLoop");
    // Flushes pending UI events after the session has stopped.
    waitForEvent(stateQueue, STOPPED);
    XDebuggerTestUtil.waitForSwing();
  }

  /**
   * Sets the hit count on the for-loop breakpoint, then checks that each pause is on the loop line
   * with k equal to the next expected value, resuming between pauses. After the last expected
   * value one more resume must run the program to STOPPED, so no extra pause may occur.
   */
  private void doTestBreakpointHitCount(CidrBreakpointHitCountMode hitCountMode, int hitValue, List<String> expectedK) throws Exception {
    XLineBreakpoint breakpoint = toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_FOR_LOOP);
    assertNotNull(breakpoint);
    setBreakpointHitProperty(breakpoint, hitCountMode, hitValue);

    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("forLoop");
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_FOR_LOOP);
    // expectedIndex is post-incremented on the first check, so the loop below starts at the second
    // expected value.
    int expectedIndex = 0;
    assertVariableValue(collectVars(0), "k", expectedK.get(expectedIndex++));

    for (; expectedIndex < expectedK.size(); ++expectedIndex) {
      getSession().resume();
      waitForEvent(state, DebuggerState.RESUMED);
      waitForEvent(state, PAUSED);
      assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_FOR_LOOP);
      assertVariableValue(collectVars(0), "k", expectedK.get(expectedIndex));
    }

    // The final resume must end the program; a pause here would put PAUSED where STOPPED is
    // expected.
    getSession().resume();
    waitForEvent(state, DebuggerState.RESUMED);
    waitForEvent(state, STOPPED);
  }

  @Test
  public void testBreakpointHitCountWithCondition() throws Exception {
    XLineBreakpoint breakpoint = toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_FOR_LOOP);
    assertNotNull(breakpoint);
    // Only hits where the condition holds are counted: with k > 1 and at least 3 hits, the counted
    // hits are k = 2, 3 and 4, so the first stop is at k = 4.
    breakpoint.setCondition("k > 1");
    setBreakpointHitProperty(breakpoint, CidrBreakpointHitCountMode.GreaterThanOrEqualTo, 3);

    BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("forLoop");
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_FOR_LOOP);
    assertVariableValue(collectVars(0), "k", "4");

    // Changing the condition to k > 0 while paused lets the next iteration, k = 5, stop, since the
    // count is already past 3.
    breakpoint.setCondition("k > 0");
    getSession().resume();
    waitForEvent(state, DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_FOR_LOOP);
    assertVariableValue(collectVars(0), "k", "5");

    // k > 10000 never holds in this run, so the resume must end the program.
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

  /**
   * For each of three nested-call breakpoints, repeats the step action until the top function
   * changes and then expects to be back in the caller at LINE_NESTED_CALLS, resuming to the next
   * breakpoint in between.
   */
  private void testStopSteppingOnFunctionFinish(@NotNull Consumer<XDebugSession> stepAction) throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NESTED_CALL1);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NESTED_CALL2);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NESTED_CALL3);

    BlockingQueue<DebuggerState> state = myDebuggingFixture.startDebugSessionWithListener("nested_calls");
    waitForEvent(state, PAUSED);

    // On GDB the version is read from the driver after the first pause, and versions below 14 are
    // skipped as the assumption message explains.
    if (myBackend == DebuggerDriverKind.GDB) {
      assumeTrue("Stop on function finish requires custom gdb/mi commands supported in gdb-14+",
                 ((GDBDriver)getDebugProcess().getDriverInTests()).getGdbVersion().isOrGreaterThan(14));
    }
    XDebugSession session = getSession();
    assertCurrentPosition(session, myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NESTED_CALL1);
    // The action may need several steps before the function ends, which
    // stepUntilTopFunctionChanges repeats.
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
    assertTrue(line == myProjectMarkup.LINE_NESTED_CALLS || line == myProjectMarkup.LINE_AFTER_NESTED_CALLS);
  }

  @Test
  public void testBreakpointOutsideCode() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    startDebugSessionAndWaitForPause();

    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

    XLineBreakpoint<?> breakpoint = toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_AFTER_CODE);
    assertNotNull(breakpoint);

    // Polls until the session has a presentation with an icon for the breakpoint added after the
    // pause.
    Icon icon = waitForNotNull(() -> {
      CustomizedBreakpointPresentation presentation = ((XDebugSessionImpl)getSession()).getBreakpointPresentation(breakpoint);
      return presentation == null ? null : presentation.getIcon();
    });
    // The icon must be the invalid-breakpoint icon, as no code lies at LINE_AFTER_CODE.
    assertEquals(AllIcons.Debugger.Db_invalid_breakpoint, icon);
  }

  @Test
  public void testLineBreakpointWithRunConfigFilter() throws Exception {
    // The run configuration pattern never matches, so the breakpoint on main's declaration must be
    // ignored and the first stop comes at main's start.
    XLineBreakpoint<?> breakpoint = toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_DECLARATION);
    CidrBreakpointRunConfigFilter properties = assertInstanceOf(breakpoint.getProperties(), CidrBreakpointRunConfigFilter.class);
    properties.setRunConfigFilterEnabled(true);
    properties.setRunConfigPattern("<DO NOT MATCH>");

    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    startDebugSessionAndWaitForPause();
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
  }

  @Test
  public void testExceptionBreakpointWithRunConfigFilter() throws Exception {
    assumeTrue("exception catch breakpoints", myDebuggingFixture.isExceptionCatchBreakpointsSupported());

    // A catch-side exception breakpoint with the same never-matching filter; the program must
    // instead stop first at the line breakpoint on the uncaught throw.
    CidrExceptionBreakpointType.Properties properties =
      new CidrExceptionBreakpointType.Properties(null, CidrExceptionBreakpointType.Properties.Type.ANY_EXCEPTION);
    properties.setRunConfigFilterEnabled(true);
    properties.setRunConfigPattern("<DO NOT MATCH>");

    XDebuggerAssertions.insertBreakpoint(getProject(), properties, CidrExceptionBreakpointType.class);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_CPP_EXCEPTION_UNCAUGHT);

    startDebugSessionAndWaitForPause("cpp_exception_breakpoints");
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_CPP_EXCEPTION_UNCAUGHT);
  }

  @Test
  public void testTestSymbolicBreakpointWithRunConfigFilter() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);

    // A symbolic breakpoint on main is added through the breakpoint manager with a filter that
    // never matches, so the first pause must come from the line breakpoint at main's start.
    CidrSymbolicBreakpointType type = XBreakpointType.EXTENSION_POINT_NAME.findExtension(CidrSymbolicBreakpointType.class);
    CidrSymbolicBreakpointType.Properties properties = new CidrSymbolicBreakpointType.Properties();
    properties.setSymbolPattern("main");
    properties.setRunConfigFilterEnabled(true);
    properties.setRunConfigPattern("<DO NOT MATCH>");

    XBreakpointManager breakpointManager = XDebuggerManager.getInstance(getProject()).getBreakpointManager();
    breakpointManager.addBreakpoint(type, properties);

    startDebugSessionAndWaitForPause();

    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
  }

  /**
   * Reads the top frame's function name, then steps at least once and keeps stepping, waiting for
   * RESUMED and PAUSED each time, until the top function name differs from the one read before the
   * first step.
   */
  private void stepUntilTopFunctionChanges(@NotNull XDebugSession session,
                                           @NotNull BlockingQueue<DebuggerState> state,
                                           @NotNull Consumer<XDebugSession> stepAction) throws InterruptedException {
    String function = getTopFrameFunctionName(session);
    do {
      stepAction.accept(session);
      waitForEvent(state, RESUMED);
      waitForEvent(state, PAUSED);
    } while (function.equals(getTopFrameFunctionName(session)));
  }

  /**
   * The breakpoint must carry CidrLineBreakpointType properties; the hit count is enabled and
   * given its mode and value, which the tests do before starting the session.
   */
  private static void setBreakpointHitProperty(@NotNull XLineBreakpoint breakpoint, CidrBreakpointHitCountMode mode, int hitValue) {
    CidrLineBreakpointType.Properties properties = assertInstanceOf(breakpoint.getProperties(), CidrLineBreakpointType.Properties.class);
    properties.setHitCountEnabled(true);
    properties.setHitCountMode(mode);
    properties.setHitCountValue(hitValue);
  }

  /**
   * Returns the children of the registers node of the frame, one value per register.
   */
  private static @NotNull List<XValue> getRegisters(@NotNull CidrStackFrame frame) {
    return collectChildren(getRegistersNode(frame));
  }

  /**
   * Finds the registers node among the frame's variables by its display name from the resource
   * bundle; the register tests turn on the show registers setting before starting the session.
   */
  private static @NotNull XValue getRegistersNode(@NotNull CidrStackFrame frame) {
    List<XValue> vars = collectChildren(frame);
    XValue registers = findVar(vars, message("debug.registers.value"));
    assertNotNull(registers);
    return registers;
  }

  /**
   * Reads the current setting before changing it and registers a teardown action that puts that
   * value back, so the change lasts only for the test.
   */
  private void setShowLibraryStackFrames(boolean value) {
    boolean origValue = XDebuggerSettingManagerImpl.getInstanceImpl().getDataViewSettings().isShowLibraryStackFrames();
    disposeOnTearDown(() -> XDebuggerSettingManagerImpl.getInstanceImpl().getDataViewSettings().setShowLibraryStackFrames(origValue));
    XDebuggerSettingManagerImpl.getInstanceImpl().getDataViewSettings().setShowLibraryStackFrames(value);
  }

  /**
   * Asserts the session is in FILE_MAIN, passing -1 as the line, and that the current frame's
   * function name starts with the word main.
   */
  private void checkIsInMainCppMain() throws IOException {
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, -1);

    // The \b after main needs a word boundary, so main_sourceless, where an underscore follows,
    // does not match.
    String functionName = ((CidrStackFrame)getSession().getCurrentStackFrame()).getFrame().getFunction();
    assertThat(functionName).matches("^main\\b.*");
  }
}
