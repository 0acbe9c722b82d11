package com.jetbrains.cidr.execution;

import com.jetbrains.cidr.CidrCodeInsightFixtureMarker;
import com.jetbrains.cidr.CidrDebuggingFixtureMarker;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrTestDataFixture;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * What a test case of a product hands to a shared test base, such as the test-running and run-configuration editor
 * bases: the test data fixture over the base's test data folder. The type arguments are the fixtures of that test case.
 */
public interface CidrTestFixtureDelegate<PROJECT_FIXTURE extends CidrProjectFixture<?>,
                                         EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
                                         DEBUGGING_FIXTURE extends CidrDebuggingFixtureMarker,
                                         CODE_INSIGHT_FIXTURE extends CidrCodeInsightFixtureMarker> {
  /**
   * Called with the shared base's own test data folder. The fixture made here is what the base
   * reads its data through.
   */
  @NotNull
  CidrTestDataFixture createTestDataFixture(@NotNull Path testDataDir);
}
