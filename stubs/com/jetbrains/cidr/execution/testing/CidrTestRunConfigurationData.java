// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution.testing;

/** Which tests a test run configuration runs: how they are chosen and, for a suite, its name. */
public class CidrTestRunConfigurationData {
  public enum Mode {
    SUITE_TEST
  }

  private Mode myTestMode;
  private String myTestSuite;

  public Mode getTestMode() {
    return myTestMode;
  }

  public void setTestMode(Mode mode) {
    myTestMode = mode;
  }

  public String getTestSuite() {
    return myTestSuite;
  }

  public void setTestSuite(String suite) {
    myTestSuite = suite;
  }
}
