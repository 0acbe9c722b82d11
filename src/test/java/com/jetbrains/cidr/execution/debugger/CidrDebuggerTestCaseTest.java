/*
 * Builds a GDB debugging fixture and a debug-project test class as a test writer would, then runs
 * chosen methods of that class through JUnitCore and checks the outcomes. The checks cover the
 * exit code and console output of the launched program, a breakpoint wait that times out with its
 * message, runGdbServer giving null for a server that exits, and the cidr.test.disableGDB property
 * turning tests into assumption failures. GdbFixture is also used by the other debugger test
 * classes in this package.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.system.CpuArch;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.CidrDebugProjectMarkup;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.TimeoutAssertionFailedError;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DriverFinishedEvent;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriverConfiguration;
import com.jetbrains.cidr.lang.fixtures.OCMockProjectFixture;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

import java.util.concurrent.BlockingQueue;
import java.util.function.Function;

import static org.assertj.core.api.Assertions.assertThat;

public class CidrDebuggerTestCaseTest {
  /** A debugging fixture for GDB, as a test writer makes one. */
  public static class GdbFixture extends CidrDebuggingFixture<CidrExecutionFixture<OCMockProjectFixture>> {
    public GdbFixture(CidrExecutionFixture<OCMockProjectFixture> fixture) {
      // Ignores the command-line configurator and returns a new GDB driver configuration, taking
      // the architecture from the CPU the JVM runs on.
      super(DebuggerDriverKind.GDB, fixture);
    }

    @Override
    public DebuggerDriverConfiguration createDriverConfiguration(Function<GeneralCommandLine, GeneralCommandLine> commandLineConfigurator) {
      return new GDBDriverConfiguration();
    }

    @Override
    public ArchitectureType getArchitectureType() {
      return ArchitectureType.forVmCpuArch(CpuArch.CURRENT);
    }
  }

  /** Tests on the debug project, as a test writer makes them; the tests below run them with JUnit 4. */
  public static class DebugProjectTest
    extends CidrDebuggingWithDebugProjectTestCase<OCMockProjectFixture, CidrExecutionFixture<OCMockProjectFixture>, GdbFixture> {
    public DebugProjectTest() {
      // This base class takes the driver kind first, then the target and the project file.
      super(DebuggerDriverKind.GDB, CidrDebugProjectMarkup.TARGET_LIBSTDCXX, CidrDebugProjectMarkup.PROJECT_DIR + "project.yaml");
    }

    @Override
    protected OCMockProjectFixture createProjectFixture() {
      return new OCMockProjectFixture(myTestDataFixture);
    }

    @Override
    protected CidrExecutionFixture<OCMockProjectFixture> createExecutionFixture() {
      return new CidrExecutionFixture<>(myProjectFixture);
    }

    @Override
    protected GdbFixture createDebuggingFixture() {
      return new GdbFixture(myExecutionFixture);
    }

    /**
     * Marked basic, so the nonBasic setting of the disable switch still lets it run, while
     * unmarked tests are skipped.
     */
    @BasicDebuggerTest
    @Test
    public void testExitCode() throws Exception {
      // The launch string names the program and its parameters; waiting for FINISHED yields the
      // event whose exit status must carry the 3 passed to exit.
      BlockingQueue<? extends DriverFinishedEvent> events = startDriverAndLaunch("exit 3", FINISHED);
      assertEquals(Integer.valueOf(3), CidrDebuggingFixture.waitForEvent(events, FINISHED).exitStatus.exitCode);
    }

    @Test
    public void testSessionOutput() throws Exception {
      // After the session reaches STOPPED, the console holds the program's numbered output,
      // program name first: printArgs a b gives three lines.
      BlockingQueue<DebuggerState> state = myDebuggingFixture.startDebugSession("printArgs a b");
      CidrDebuggingFixture.waitForEvent(state, STOPPED);
      assertEquals("1: printArgs\n2: a\n3: b\n", myDebuggingFixture.getConsoleText());
    }

    @Test
    public void testBreakpointNeverComes() throws Exception {
      var events = startDriverAndLaunch("loop", BREAKPOINT, withBreakpoint(myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_INSIDE_LOOP));
      // Waits only 500 ms; the outer test expects this wait to end with a timeout error naming the
      // event.
      CidrDebuggingFixture.waitForEvent(events, BREAKPOINT, 500);
    }
  }

  /**
   * Runs one method of DebugProjectTest on its own.
   */
  private static Result run(String testName) {
    return new JUnitCore().run(Request.method(DebugProjectTest.class, testName));
  }

  @Test
  public void driverLaunchesProgramWithParametersAndSeesItsExitCode() {
    assertThat(run("testExitCode").getFailures()).isEmpty();
  }

  @Test
  public void sessionRunsProgramToTheEndWithItsOutputInTheConsole() {
    assertThat(run("testSessionOutput").getFailures()).isEmpty();
  }

  @Test
  public void waitForBreakpointThatNeverComesTimesOut() {
    assertThat(CidrDebuggerSuitesTest.failure(DebugProjectTest.class, "testBreakpointNeverComes"))
      .isInstanceOf(TimeoutAssertionFailedError.class)
      .hasMessage("Timeout (500 ms) while waiting for event: BREAKPOINT");
  }

  @Test
  public void gdbServerThatEndsWithoutListeningGivesNoHandler() {
    Disposable parent = Disposer.newDisposable();
    try {
      // Repeats the launch 50 times; every try must give null, and the try number labels a failing
      // assertion.
      for (int i = 0; i < 50; i++) {
        GeneralCommandLine commandLine = new GeneralCommandLine();
        commandLine.setExePath("sh");
        // The shell prints a line and exits with status 1 without ever listening.
        commandLine.addParameters("-c", "echo cannot bind; exit 1");
        assertThat(CidrDebuggingUtilKt.runGdbServer(commandLine, parent)).as("try %d", i).isNull();
      }
    }
    finally {
      // Disposing the parent releases anything runGdbServer registered under it, even when an
      // assertion failed.
      Disposer.dispose(parent);
    }
  }

  @Test
  public void disableSwitchSkipsTestsOfItsKind() {
    try {
      // The value true skips every GDB test, so even the basic test ends as one assumption
      // failure.
      System.setProperty("cidr.test.disableGDB", "true");
      assertThat(run("testExitCode").getAssumptionFailureCount()).isEqualTo(1);
      // The value nonBasic skips only tests without the basic marker: testExitCode passes while
      // testSessionOutput is skipped.
      System.setProperty("cidr.test.disableGDB", "nonBasic");
      assertThat(run("testExitCode").wasSuccessful()).isTrue();
      assertThat(run("testSessionOutput").getAssumptionFailureCount()).isEqualTo(1);
    }
    finally {
      // Cleared in finally so the property cannot reach tests that run afterwards.
      System.clearProperty("cidr.test.disableGDB");
    }
  }
}
