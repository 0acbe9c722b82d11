package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LoggedErrorProcessor;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.ThrowableConsumer;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrTestDataFixture;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.ExecutionResult;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static com.intellij.testFramework.PlatformTestUtil.loadFileText;
import static com.intellij.util.PlatformUtils.isAppCode;
import static com.intellij.xdebugger.XDebuggerAssertions.assertCurrentPosition;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.assertNoMoreEvents;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.waitFor;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.waitForEvent;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingUtilKt.resumeAndWaitForRun;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingUtilKt.toggleBreakpoint;
import static org.assertj.core.api.Assertions.assertThat;

public abstract class CidrDebuggingGeneralTestCase<PROJECT_FIXTURE extends CidrProjectFixture<?>,
  EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
  DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>>
  extends CidrDebuggingWithDebugProjectTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE> {

  public CidrDebuggingGeneralTestCase(String testTitle, DebuggerDriverKind debuggerDriverKind, String fixtureProjectFileRelativePath) {
    super(debuggerDriverKind, testTitle, fixtureProjectFileRelativePath);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Tests toggle breakpoints by file and line as soon as they start, so symbol resolution has to
    // finish during setup.
    waitForResolve();
  }

  @NotNull
  @Override
  protected CidrTestDataFixture createTestDataFixture() {
    return new CidrTestDataFixture(CidrTestDataFixture.getDebuggerTestData(), true);
  }

  @Test
  public void testStartingAndFinishing() throws Exception {
    BlockingQueue<CidrDebuggingFixture.DebuggerState> queue = myDebuggingFixture.startDebugSession();
    waitForEvent(queue, STOPPED);
    assertTrue(waitFor(getDebugProcess().getProcessHandler()));
    assertEmpty(getDebugProcess().getCommandErrors());
  }

  @Test
  public void testExceptionsOnAsyncCommand() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    startDebugSessionAndWaitForPause();

    // Exceptions thrown in a command reach the caller through the future; some of them are also logged.
    final ExecutionException executionException = new ExecutionException("Execution error");
    // Comparing toString values checks both the exception class and the message that reached the
    // caller.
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
    // The cancellation has no wrapped cause to compare by string, so the test checks its type and
    // cause chain instead.
    assertTrue(cancellationError instanceof CancellationException);
    assertTrue(ExceptionUtil.causedBy(cancellationError, ProcessCanceledException.class));

    // NullPointerException is also logged.
    final NullPointerException nullPointer = new NullPointerException();
    assertEquals(nullPointer.toString(),
                 catchErrorFromAsyncCommand(createThrowingCommand(nullPointer)::consume, true).toString());

    // The session was paused at the breakpoint, so it is resumed to let the process finish.
    getSession().resume();
  }

  @NotNull
  private static <T extends Throwable> ThrowableConsumer<DebuggerDriver, T>
  createThrowingCommand(final T exception) {
    // Each exception is thrown as it is from inside the driver, so the test can see how every kind
    // of exception is handled.
    return driver -> {
      throw exception;
    };
  }

  /**
   * Posts the command, waits up to 25 seconds and returns what it failed with, or null if it
   * finished normally. Asserts that the error was logged exactly when shouldBeLogged is true.
   */
  private Throwable catchErrorFromAsyncCommand(@NotNull CidrDebugProcess.VoidDebuggerCommand command, boolean shouldBeLogged) throws Exception {
    List<Throwable> loggedErrors = new ArrayList<>();
    final Throwable error = withLoggedErrorsRecorded(() -> {
      final CidrDebugProcess process = (CidrDebugProcess)getSession().getDebugProcess();

      final ExecutionResult<Void> future = ExecutionResult.fromCompletableFuture(process.postCommand(command));
      try {
        future.get(25000L, TimeUnit.MILLISECONDS);
        return null;
      }
      catch (final ExecutionException e) {
        // ExecutionException here is the future's wrapper, so its cause is the exception the
        // command itself threw.
        return e.getCause();
      }
      catch (final CancellationException e) {
        // A cancelled command surfaces as CancellationException rather than a wrapped cause, so it
        // is returned as it is.
        return e;
      }
      finally {
        // Posting a no-op command and waiting for it drains the command queue, so the throwing
        // command has fully finished, and anything it logged has been recorded, before logging
        // capture ends.
        process.<Void>postCommand(driver -> null).get(25000L, TimeUnit.MILLISECONDS);
      }
    }, loggedErrors);
    // If the check fails, the caught error is attached to the failure.
    try {
      if (shouldBeLogged) {
        assertContainsElements(loggedErrors, error);
      }
      else {
        assertDoesntContain(loggedErrors, error);
      }
    }
    catch (final AssertionError e) {
      // The error is attached to the failure so its stack trace shows up in the test report.
      e.addSuppressed(error);
      throw(e);
    }
    return error;
  }

  /**
   * Runs the computation while every error logged through the test logger, from any thread, is
   * appended to loggedErrors. Returns the computation's result.
   */
  protected static <T> T withLoggedErrorsRecorded(@NotNull ThrowableComputable<T, Exception> runnable,
                                                  @NotNull List<Throwable> loggedErrors) throws Exception {
    final AtomicReference<T> result = new AtomicReference<>();
    // Errors may be logged from debugger threads while the test thread is still running, so the
    // list is only written through a synchronized view.
    final List<Throwable> synchronizedLoggedErrors = Collections.synchronizedList(loggedErrors);

    LoggedErrorProcessor.executeWith(new LoggedErrorProcessor() {
      @Override
      public @NotNull Set<Action> processError(@NotNull String category,
                                               @NotNull String message,
                                               String @NotNull [] details,
                                               Throwable t) {
        synchronizedLoggedErrors.add(t);
        // Action.NONE keeps the logged error from failing the test; the test decides on its own
        // whether the error was expected.
        return Action.NONE;
      }
    }, () -> result.set(runnable.compute()));

    // The lambda cannot return a value through executeWith, so the result goes through an
    // AtomicReference.
    return result.get();
  }

  @Test
  public void testPassingEnvVars() throws Exception {
    assumeDebugger().supportsTargetInputOutput();
    myDebuggingFixture.startDebugSession(configuration -> configuration.getEnvironmentVariables().setEnvVariable("TEST_ENV_VAR", "Foo"));
    waitFor(getDebugProcess().getProcessHandler());
    // DOTALL lets the pattern match across all the console lines, since the variable can appear on
    // any of them.
    assertThat(myDebuggingFixture.getConsoleText()).matches(Pattern.compile(".*TEST_ENV_VAR=Foo.*", Pattern.DOTALL));
  }

  @Test
  public void testPassingCommandLineArguments() throws Exception {
    assumeDebugger().supportsTargetInputOutput();
    myDebuggingFixture.startDebugSession(
      configuration -> configuration.withParameters(isAppCode() ? "$SOME_VAR $PATH %PATH% foo\" bar\\\\baz" : "$SOME_VAR \\$PATH %PATH% \"foo\\\" bar\\\\\\\\baz\""));
    waitFor(getDebugProcess().getProcessHandler());
    String expected;
    if (isAppCode()) {
      // Under AppCode the unescaped $PATH is expected to be expanded, so the second argument only
      // needs to contain ":/usr/sbin:". The line for $SOME_VAR is not expected at all.
      expected = ".*1: printArgs\\n2: .*?:/usr/sbin:.*?\\n3: %PATH%\\n4: foo bar\\\\baz\\n.*";
    } else {
      expected = ".*1: printArgs\\n2: \\$SOME_VAR\\n3: \\$PATH\\n4: %PATH%\\n5: foo bar\\\\baz\\n.*";
    }
    assertThat(myDebuggingFixture.getConsoleText()).matches(Pattern.compile(expected, Pattern.DOTALL));
  }

  @Test
  public void testInputRedirection() throws Exception {
    assumeDebugger().supportsTargetInputOutput();

    Path tempDirectory = getHostMachine().createTempDirectory("cidr", "test");
    // The output file lives in a temporary directory on the host machine. Its path is then
    // converted to the environment's form before it is passed to the target.
    File outputFile = FileUtil.createTempFile(tempDirectory.toFile(), "out", null);
    String outputEnvPath = getEnvironment().toEnvPath(outputFile.getAbsolutePath());
    String inputFile = myProjectMarkup.FILE_MAIN.getPath();
    myDebuggingFixture.startDebugSession(
      configuration -> configuration
        .withTargetInputPath(inputFile)
        .withTargetOutputPath(outputEnvPath));

    waitFor(getDebugProcess().getProcessHandler());
    String expected = loadFileText(inputFile);
    String actual = loadFileText(outputFile.getAbsolutePath());
    // The program copies its input to its output, so the output file must match the input file
    // byte for byte.
    assertEquals(expected, actual);
  }

  @Test
  public void testPausingAndResuming() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    BlockingQueue<CidrDebuggingFixture.DebuggerState> queue = myDebuggingFixture.startDebugSessionWithListener("loop");
    assertTrue(((XDebugSessionImpl)getSession()).isPauseActionSupported());
    waitForEvent(queue, PAUSED);
    assertTrue(getSession().isPaused());
    resumeAndWaitForRun(getSession(), queue);
    assertFalse(getSession().isPaused());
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
    // This is the thread that hit the breakpoint. After the breakpoint is removed, a manual pause
    // must still pick this same thread, not any other one.
    String mainThreadName = getSession().getSuspendContext().getActiveExecutionStack().getDisplayName();
    // Toggling the same line again removes the breakpoint, so the next stop can only come from the
    // manual pause.
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
    resumeAndWaitForRun(getSession(), queue);
    assertFalse(getSession().isPaused());
    getSession().pause();
    waitForEvent(queue, PAUSED);
    assertTrue(getSession().isPaused());
    assertNoMoreEvents(queue);
    String pausedThreadName = getSession().getSuspendContext().getActiveExecutionStack().getDisplayName();
    assertEquals(mainThreadName, pausedThreadName);
  }

  @Test
  public void testSuspendOnException() throws Exception {
    BlockingQueue<CidrDebuggingFixture.DebuggerState> queue = myDebuggingFixture.startDebugSessionWithListener("exception_in_extensionless_header");
    waitForEvent(queue, PAUSED);
    assertTrue(getSession().isPaused());
    XSuspendContext context = getSession().getSuspendContext();
    assertNotNull(context);
    assertNotNull(context.getActiveExecutionStack());
  }

  @Test
  public void testSettingBreakpointsBeforeStarting() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    startDebugSessionAndWaitForPause();
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
  }

  @Test
  public void testSettingBreakpointsWhileRunning() throws Exception {
    BlockingQueue<CidrDebuggingFixture.DebuggerState> queue = myDebuggingFixture.startDebugSessionWithListener("loop");
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP);
    waitForEvent(queue, PAUSED);
    // The current position is updated on the UI thread, so the Swing queue is flushed before the
    // position is checked.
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
    // The breakpoint in func is removed while the session is paused, so after resuming the next
    // stop should be at the end of main.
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
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_EMPTY);
    startDebugSessionAndWaitForPause();
    // A breakpoint on an empty line is expected to stop at the beginning of main.
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
  }

  @Test
  public void testBreakpointInAsmCode() throws Exception {
    assumeSystem().isNotMac();
    assumeArchitecture().isX86orX64();
    // MSVC runtimes use the MASM source and its line; other runtimes use the other assembly file.
    VirtualFile file = isMSVCRuntime() ? myProjectMarkup.FILE_ASM_MASM : myProjectMarkup.FILE_ASM;
    int line = isMSVCRuntime() ? myProjectMarkup.LINE_ASM_MASM_PRINT_HELLO_AFTER_PROLOGUE
                               : myProjectMarkup.LINE_ASM_PRINT_HELLO_AFTER_PROLOGUE;
    toggleBreakpoint(getProject(), file, line);
    startDebugSessionAndWaitForPause("asmPrintHello");
    assertCurrentPosition(getSession(), file, line);
  }
}
