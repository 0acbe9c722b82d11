// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.actions.RunConfigurationProducer;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.CidrRunConfiguration;

import java.util.List;

/** Makes test run configurations of a product from a context in which it finds test objects of type TEST_OBJECT. */
public abstract class CidrTestRunConfigurationProducer<BC extends CidrBuildConfiguration,
                                                       TARGET extends CidrBuildTarget<BC>,
                                                       CONFIGURATION extends CidrRunConfiguration<BC, TARGET>,
                                                       TEST_OBJECT> extends RunConfigurationProducer<CONFIGURATION> {
  /** Points the configuration at the first of the targets that run the tests, and at a build configuration for it. */
  public abstract void setupTarget(CONFIGURATION configuration, List<TARGET> targets);
}
