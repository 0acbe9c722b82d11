package com.jetbrains.cidr.execution;

import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

public class CidrPathWithOffsetConsoleFilterTestCaseTest {
  /** The suite on this machine, over a project that holds two files named ourCoolMain.cpp. */
  public static class LocalConsoleFilterTest extends CidrPathWithOffsetConsoleFilterTestCase {
    @Override
    protected CidrToolEnvironment getCidrToolEnvironment() {
      return new CidrToolEnvironment();
    }

    @Test
    public void linkToTheOtherFile() throws Exception {
      assertLink("^first/ourCoolMain.cpp:5$", projectFile("Paths/simple_dir/second/ourCoolMain.cpp"));
    }
  }

  private static Result run(String testName) {
    return new JUnitCore().run(Request.method(LocalConsoleFilterTest.class, testName));
  }

  @Test
  public void suiteTestsPass() {
    for (String each : List.of("testMatchLineAndColumnNumber", "testMatchPunctuation", "testGuessAlgorithmGuessSimpleFileWithPathSeveralFiles",
                               "testGuessAlgorithmDoNotGuessTwoCandidates", "testFileUpdates")) {
      Result result = run(each);
      assertThat(result.getFailures()).as(each).isEmpty();
      assertThat(result.getRunCount()).as(each).isEqualTo(1);
    }
  }

  @Test
  public void wrongLinkFails() {
    assertThat(run("linkToTheOtherFile").getFailures()).singleElement()
      .satisfies(failure -> assertThat(failure.getMessage()).startsWith("Unexpected path"));
  }
}
