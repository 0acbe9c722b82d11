/*
 * Runs the console-filter suite, subclassed with a local tool environment and one extra test,
 * through JUnitCore and checks the outcome: every test runs, and only the extra test fails,
 * reported as an unexpected path.
 */
package com.jetbrains.cidr.execution;

import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import static org.assertj.core.api.Assertions.assertThat;

public class CidrPathWithOffsetConsoleFilterTestCaseTest {
  /** The suite on this machine, over the project that it ships with. */
  public static class LocalConsoleFilterTest extends CidrPathWithOffsetConsoleFilterTestCase {
    @Override
    protected CidrToolEnvironment getCidrToolEnvironment() {
      return new CidrToolEnvironment();
    }

    @Test
    public void linkToTheOtherFile() throws Exception {
      // The text names the file under first while the expected target is the file under second, so
      // this is the single failure the outer test expects.
      assertLink("^first/ourCoolMain.cpp:5$", projectFile("Paths/simple_dir/second/ourCoolMain.cpp"));
    }
  }

  @Test
  public void suiteTestsPassAndAWrongLinkFails() {
    Result result = new JUnitCore().run(LocalConsoleFilterTest.class);
    // 26 includes the extra test, so the inherited suite contributes 25.
    assertThat(result.getRunCount()).isEqualTo(26);
    assertThat(result.getFailures()).singleElement().satisfies(failure -> {
      assertThat(failure.getDescription().getMethodName()).isEqualTo("linkToTheOtherFile");
      assertThat(failure.getMessage()).startsWith("Unexpected path");
    });
  }
}
