/*
 * Runs chosen methods of five debugger suites through JUnitCore and checks each outcome by failure
 * count, message or exception type. Each nested suite supplies the same chain of fixtures: the
 * project fixture wraps myTestDataFixture, the execution fixture wraps myProjectFixture, and the
 * debugging fixture wraps myExecutionFixture. Each factory thus reads the field the one before it
 * filled, so they work only if called in that order. The failure helper is shared with the other
 * debugger test classes in this package.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.util.system.CpuArch;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.CidrDebugProjectMarkup;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerTestCaseTest.GdbFixture;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverTestCase;
import com.jetbrains.cidr.lang.fixtures.OCMockProjectFixture;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

import java.util.function.Function;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Each debugger suite, subclassed as a test writer does, on the debug project under the stand-in debugger: a test that
 * needs no stop passes, and one that needs a stop ends as the stand-in stops nowhere.
 */
public class CidrDebuggerSuitesTest {
  /**
   * The project file of the debug project, used by every suite here.
   */
  private static final String PROJECT = CidrDebugProjectMarkup.PROJECT_DIR + "project.yaml";
  /**
   * Target given to every suite that takes one; Threads takes no target.
   */
  private static final String TARGET = CidrDebugProjectMarkup.TARGET_LIBSTDCXX;

  /**
   * The LLDB counterpart of GdbFixture, used only by the Lldb suite; it ignores the command-line
   * configurator and returns a new LLDB driver configuration.
   */
  public static class LldbFixture extends CidrDebuggingFixture<CidrExecutionFixture<OCMockProjectFixture>> {
    public LldbFixture(CidrExecutionFixture<OCMockProjectFixture> fixture) {
      super(DebuggerDriverKind.LLDB, fixture);
    }

    @Override
    public DebuggerDriverConfiguration createDriverConfiguration(Function<GeneralCommandLine, GeneralCommandLine> commandLineConfigurator) {
      return new LLDBDriverConfiguration();
    }

    @Override
    public ArchitectureType getArchitectureType() {
      // The architecture follows the CPU the JVM runs on.
      return ArchitectureType.forVmCpuArch(CpuArch.CURRENT);
    }
  }

  public static class General extends CidrDebuggingGeneralTestCase<OCMockProjectFixture, CidrExecutionFixture<OCMockProjectFixture>, GdbFixture> {
    public General() {
      // This base class takes the target before the driver kind, while Lldb, Disasm and Hexdump
      // take the kind first.
      super(TARGET, DebuggerDriverKind.GDB, PROJECT);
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
  }

  public static class Threads extends CidrDebuggerDriverThreadsTestCase<OCMockProjectFixture, CidrExecutionFixture<OCMockProjectFixture>, GdbFixture> {
    public Threads() {
      // The threads suite is built from the driver kind and project only.
      super(DebuggerDriverKind.GDB, PROJECT);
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
  }

  public static class Lldb extends LLDBDriverTestCase<OCMockProjectFixture, CidrExecutionFixture<OCMockProjectFixture>, LldbFixture> {
    public Lldb() {
      super(DebuggerDriverKind.LLDB, TARGET, PROJECT);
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
    protected LldbFixture createDebuggingFixture() {
      return new LldbFixture(myExecutionFixture);
    }
  }

  public static class Disasm extends CidrDebuggingDisasmTest<OCMockProjectFixture, CidrExecutionFixture<OCMockProjectFixture>, GdbFixture> {
    public Disasm() {
      super(DebuggerDriverKind.GDB, TARGET, PROJECT);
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
  }

  public static class Hexdump extends CidrDebuggingHexdumpTest<OCMockProjectFixture, CidrExecutionFixture<OCMockProjectFixture>, GdbFixture> {
    public Hexdump() {
      super(DebuggerDriverKind.GDB, TARGET, PROJECT);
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
  }

  /**
   * Request.method runs just the named method of the suite class, so each check looks at one test.
   */
  private static Result run(Class<?> suite, String testName) {
    return new JUnitCore().run(Request.method(suite, testName));
  }

  /**
   * Fails unless the run had exactly one failure, then returns that failure's exception for the
   * caller to check; other classes in this package call it too.
   */
  static Throwable failure(Class<?> suite, String testName) {
    Result result = run(suite, testName);
    assertThat(result.getFailures()).hasSize(1);
    return result.getFailures().getFirst().getException();
  }

  @Test
  public void generalSuite() {
    assertThat(run(General.class, "testStartingAndFinishing").getFailures()).isEmpty();
    // The test that wants the session paused sees it stopped instead, which fails with this exact
    // message.
    assertThat(failure(General.class, "testSettingBreakpointsBeforeStarting")).hasMessage("Expected PAUSED: got STOPPED");
  }

  @Test
  public void threadsSuite() {
    // Only the start is checked, so any text the suite adds after the two states does not matter.
    assertThat(failure(Threads.class, "testBreakpointInsideThread")).hasMessageStartingWith("Expected BREAKPOINT: got FINISHED");
  }

  @Test
  public void lldbDriverSuite() {
    assertThat(run(Lldb.class, "testExecuteShellCommand").getFailures()).isEmpty();
    // This test fails with the driver's command exception rather than with an assertion message.
    assertThat(failure(Lldb.class, "testPythonCommandOutputUsingPrint")).isInstanceOf(DebuggerCommandException.class);
  }

  @Test
  public void disassemblySuite() {
    // Disassembly and hexdump fail the same way as the general suite, on a pause that never comes.
    assertThat(failure(Disasm.class, "testReadInaccessibleRegion")).hasMessage("Expected PAUSED: got STOPPED");
  }

  @Test
  public void hexdumpSuite() {
    assertThat(failure(Hexdump.class, "testReadInaccessibleRegion")).hasMessage("Expected PAUSED: got STOPPED");
  }
}
