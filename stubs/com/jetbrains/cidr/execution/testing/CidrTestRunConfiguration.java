// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution.testing;

/** A run configuration that runs tests: which ones, its test data says. */
public interface CidrTestRunConfiguration {
  CidrTestRunConfigurationData getTestData();
}
