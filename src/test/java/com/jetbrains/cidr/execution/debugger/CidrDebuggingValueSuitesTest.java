/*
 * Subclasses the values and standard-library values suites with the same fixture chain as the
 * other debugger suites, runs one method of each through the shared failure helper and checks its
 * message. It also calls the encoded-char hook directly on an instance, without running the suite.
 */
package com.jetbrains.cidr.execution.debugger;

import com.jetbrains.cidr.CidrDebugProjectMarkup;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerTestCaseTest.GdbFixture;
import com.jetbrains.cidr.lang.fixtures.OCMockProjectFixture;
import org.junit.Test;

import java.nio.charset.Charset;

import static com.jetbrains.cidr.execution.debugger.CidrDebuggerSuitesTest.failure;
import static org.assertj.core.api.Assertions.assertThat;

public class CidrDebuggingValueSuitesTest {
  /** The values suite on the debug project, as a test writer makes it. */
  public static class ValuesTest
    extends CidrDebuggingValuesTestCase<OCMockProjectFixture, CidrExecutionFixture<OCMockProjectFixture>, GdbFixture> {
    public ValuesTest() {
      // The values suites take the target before the driver kind, like the general suite.
      super(CidrDebugProjectMarkup.TARGET_LIBSTDCXX, DebuggerDriverKind.GDB, CidrDebugProjectMarkup.PROJECT_DIR + "project.yaml");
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

  /** The standard-library values suite on the debug project. */
  public static class STLValuesTest
    extends CidrDebuggingSTLValuesTestCase<OCMockProjectFixture, CidrExecutionFixture<OCMockProjectFixture>, GdbFixture> {
    public STLValuesTest() {
      super(CidrDebugProjectMarkup.TARGET_LIBSTDCXX, DebuggerDriverKind.GDB, CidrDebugProjectMarkup.PROJECT_DIR + "project.yaml");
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

  @Test
  public void valuesTestRunsItsProgramInASessionThatEndsWithoutPausing() {
    // The values test waits for a pause, and the session stops instead.
    assertThat(failure(ValuesTest.class, "testBasicValues")).hasMessage("Expected PAUSED: got STOPPED");
  }

  @Test
  public void stlTestLaunchesItsProgramUnderTheDriverThatFinishesWithoutABreakpoint() {
    // The standard-library test waits for a breakpoint and the driver finishes first; only the
    // start of the message is checked.
    assertThat(failure(STLValuesTest.class, "testMapChildren")).hasMessageStartingWith("Expected BREAKPOINT: got FINISHED");
  }

  @Test
  public void encodedCharHookDecodesTheByteInTheCharset() {
    // The hook decodes the byte in the charset given and wraps the character in single quotes:
    // 0x80 in windows-1252 must come back as U+20AC in quotes.
    assertThat(new ValuesTest().getEncodedChar((byte)0x80, Charset.forName("windows-1252"))).isEqualTo("'\u20ac'");
  }
}
