package com.jetbrains.cidr.execution.testing;

import com.jetbrains.cidr.CidrCodeInsightFixtureMarker;
import com.jetbrains.cidr.CidrDebuggingFixtureMarker;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrTestCase;
import com.jetbrains.cidr.CidrTestProject;
import com.jetbrains.cidr.CidrTestProjectDescription;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.CidrTestFixtureDelegate;

import org.jetbrains.annotations.NotNull;

/**
 * A test base shared by products: what differs per product comes from the delegate. Once the fixtures are set up, the
 * project of the class's {@link CidrTestProject} annotation, if any, is opened, so that the subclass's fixtures are
 * there when it is told that the project opened.
 */
public abstract class CidrBaseTestCase<PROJECT_FIXTURE extends CidrProjectFixture<?>,
                                       EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
                                       DEBUGGING_FIXTURE extends CidrDebuggingFixtureMarker,
                                       CODE_INSIGHT_FIXTURE extends CidrCodeInsightFixtureMarker,
                                       DELEGATE extends CidrTestFixtureDelegate<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE, CODE_INSIGHT_FIXTURE>>
  extends CidrTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE, CODE_INSIGHT_FIXTURE> {
  @NotNull protected final DELEGATE myDelegate;

  protected CidrBaseTestCase(@NotNull DELEGATE delegate) {
    myDelegate = delegate;
  }

  @Override
  protected void setUp() throws Exception {
    // First, so that the fixtures exist before a project is opened in them.
    super.setUp();
    String projectPath = getProjectPathIfOpenAutomatically(getClass());
    // A null path leaves the project unopened.
    if (projectPath != null) {
      myProjectFixture.initProject(new CidrTestProjectDescription(projectPath));
    }
  }
}
