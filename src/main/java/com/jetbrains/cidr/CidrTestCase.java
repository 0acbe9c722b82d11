package com.jetbrains.cidr;

import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.lang.symbols.symtable.building.OCSymbolTablesBuildingActivity;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.IndexingTestUtil;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;

/**
 * The base of the framework's test cases: starts the platform once before the first setUp, and opens every project
 * fixture with the symbol-table customizer, which the code-insight and regression fixtures rely on.
 */
public abstract class CidrTestCase<PROJECT_FIXTURE extends CidrProjectFixture<?>,
                                   EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
                                   DEBUGGING_FIXTURE extends CidrDebuggingFixtureMarker,
                                   CODE_INSIGHT_FIXTURE extends CidrCodeInsightFixtureMarker>
  extends CidrTestCaseBase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE, CODE_INSIGHT_FIXTURE> {

  /**
   * Runs a test of a subclass run with {@code @RunWith(JUnit4.class)} the way JUnit 3 runs one: named after its method,
   * through {@link #runBare}, so that shouldRunTest, setUp, runTestRunnable and tearDown apply to it.
   */
  @Rule
  public final TestRule myJUnit4Bridge = (test, description) -> new Statement() {
    @Override
    public void evaluate() throws Throwable {
      setName(description.getMethodName());
      myJUnit4Test = test;
      runBare();
    }
  };
  private Statement myJUnit4Test;

  @Override
  protected void runTest() throws Throwable {
    if (myJUnit4Test != null) myJUnit4Test.evaluate();
    else super.runTest();
  }

  @Override
  protected void setUp() throws Exception {
    initTestFramework();
    super.setUp();
  }

  @NotNull
  @Override
  protected CidrProjectFixtureCustomizer createProjectFixtureCustomizer(@NotNull CidrProjectFixture<?> projectFixture) {
    return new OCSymbolsProjectFixtureCustomizer(projectFixture);
  }

  /** Waits until the project's symbol tables are built and its indexes are ready. */
  public static void waitForResolve(@NotNull Project project) {
    OCSymbolTablesBuildingActivity activity = OCSymbolTablesBuildingActivity.getInstance(project);
    CidrWaitKt.waitForEvent(() -> !activity.isBuilding(), () -> "Symbol tables are still being built", TimeUnit.MINUTES.toMillis(10));
    IndexingTestUtil.waitUntilIndexesAreReady(project);
  }

  public void waitForResolve() {
    waitForResolve(getProject());
  }
}
