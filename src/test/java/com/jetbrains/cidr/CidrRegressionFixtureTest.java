/*
 * Tests the regression runner and fixture by running small inner test classes, either through
 * CidrRegressionRunner under JUnitCore or as a plain TestSuite. It then checks run order, the
 * reuse of one project, failure messages, the published result files and the statistics printed to
 * stdout. The inner and outer tests share static state: PROJECTS, ourProject, ourProjectFixture
 * and CidrRegressionFixture.ourCurrentTestChain. setUp resets it, and tearDown closes the shared
 * project and deletes the results folder.
 */
package com.jetbrains.cidr;

import com.intellij.codeInspection.LocalInspectionEP;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.QuickFix;
import com.intellij.lang.annotation.ProblemGroup;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.CidrRegressionTest.Chain;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.lang.fixtures.OCMockProjectFixture;
import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.assertj.core.api.Assertions.assertThat;

public class CidrRegressionFixtureTest {
  /**
   * Each chain test adds the project it ran in, so the outer test can check that the second test
   * reused the first one's project.
   */
  static final List<Project> PROJECTS = new ArrayList<>();
  /**
   * Inspection results are published under this folder (for example
   * "Inspections-Regression/Marker.txt"), and tearDown deletes it after each outer test.
   */
  static final File RESULTS = CidrTestDataFixture.getRegressionTestData().resolve("results").toFile();
  /** The project's folder under the regression test data; its name picks the expected inspection results. */
  static String ourProject;
  /**
   * Created on first use by createProjectFixture and then handed to every later inner test, so the
   * project stays open between them. Only tearDown, or a test that resets it, clears it.
   */
  static OCMockProjectFixture ourProjectFixture;

  /** A regression test whose project fixture, and so its open project, goes on from one test to the next. */
  public abstract static class RegressionTestCase extends CidrTestCase<OCMockProjectFixture, CidrExecutionFixture<OCMockProjectFixture>,
    CidrDebuggingFixtureMarker, CidrCodeInsightFixtureMarker> {
    /**
     * Built in setUp for each test; its name "Regression" shows up in the results folder and in
     * the printed statistic key.
     */
    CidrRegressionFixture myFixture;

    @Override
    protected CidrTestDataFixture createTestDataFixture() {
      return new CidrTestDataFixture(CidrTestDataFixture.getRegressionTestData());
    }

    @Override
    protected OCMockProjectFixture createProjectFixture() {
      // The first inner test creates the fixture, and each later one gets the same instance.
      if (ourProjectFixture == null) ourProjectFixture = new OCMockProjectFixture(myTestDataFixture);
      return ourProjectFixture;
    }

    @Override
    protected CidrProjectFixture.CleanProjectOption shouldCleanProject() {
      // Keeps the project open after each test, so the next test in the chain runs in it.
      return CidrProjectFixture.CleanProjectOption.KEEP_FOR_NEXT_TEST;
    }

    @Override
    protected void setUp() throws Exception {
      super.setUp();
      // The false means not performance mode. The project path is e.g. "regression/project.yaml",
      // and it selects the project and its expected results.
      myFixture = new CidrRegressionFixture(false, this, "Regression", ourProject + "/project.yaml", null, myTestDataFixture, myProjectFixture);
    }
  }

  public static class ChainTestCase extends RegressionTestCase {
    /**
     * This runs second in the chain, because testOpening is marked FIRST even though it is
     * declared after this one.
     */
    @CidrRegressionTest(Chain.INITIAL)
    public void testInspections() throws Exception {
      myFixture.testInspections(null);
      PROJECTS.add(getProject());
    }

    @CidrRegressionTest(value = Chain.INITIAL, order = CidrRegressionTest.Order.FIRST)
    public void testOpening() throws Exception {
      myFixture.testInitialOpening();
      PROJECTS.add(getProject());
    }
  }

  public static class ResponsivenessTestCase extends RegressionTestCase {
    @CidrRegressionTest(Chain.INITIAL)
    public void testResponsiveness() throws Exception {
      myFixture.testResponsivenessDuringInspections();
    }
  }

  /**
   * The bodies are empty; the annotations only drive the runner's ordering. The expected order is
   * testE, testB, testA, testC, testD: INITIAL before AFTER_REOPENING, FIRST ahead within its
   * chain, and the unannotated testD last.
   */
  public static class OrderTestCase extends TestCase {
    @CidrRegressionTest(value = Chain.AFTER_REOPENING, order = CidrRegressionTest.Order.FIRST)
    public void testA() {
    }

    @CidrRegressionTest(Chain.INITIAL)
    public void testB() {
    }

    @CidrRegressionTest(Chain.AFTER_REOPENING)
    public void testC() {
    }

    public void testD() {
    }

    @CidrRegressionTest(value = Chain.INITIAL, order = CidrRegressionTest.Order.FIRST)
    public void testE() {
    }
  }

  /** Reports each token "marker". */
  public static class MarkerInspection extends LocalInspectionTool {
    @Override
    public PsiElementVisitor buildVisitor(ProblemsHolder holder, boolean isOnTheFly) {
      return new PsiElementVisitor() {
        @Override
        public void visitElement(PsiElement element) {
          // Only childless elements whose text is "marker" are reported. Otherwise an element that
          // wraps the token and has the same text would be reported a second time.
          if (element.getChildren().length > 0 || !element.getText().equals("marker")) return;
          holder.registerProblem(new ProblemDescriptor() {
            @Override
            public PsiElement getStartElement() {
              return element;
            }

            @Override
            public PsiElement getEndElement() {
              return element;
            }

            @Override
            public String getDescriptionTemplate() {
              // This text appears in the results file as e.g. "main.cpp:2: WARNING: Marker found".
              return "Marker found";
            }

            @Override
            public QuickFix[] getFixes() {
              return new QuickFix[0];
            }

            @Override
            public ProblemGroup getProblemGroup() {
              return null;
            }
          });
        }
      };
    }
  }

  /** Runs for 600 ms of its thread's time on each file, checking for cancellation nowhere. */
  public static class BlockInspection extends LocalInspectionTool {
    @Override
    public PsiElementVisitor buildVisitor(ProblemsHolder holder, boolean isOnTheFly) {
      return new PsiElementVisitor() {
        @Override
        public void visitElement(PsiElement element) {
          // Only the file element spins, so each file costs one 600 ms block rather than one per
          // element.
          if (!(element instanceof PsiFile)) return;
          ThreadMXBean bean = ManagementFactory.getThreadMXBean();
          // Thread user time is in nanoseconds, so 600_000_000 is 600 ms of CPU time rather than
          // wall-clock time.
          long end = bean.getCurrentThreadUserTime() + 600_000_000L;
          while (bean.getCurrentThreadUserTime() < end) {
            // busy
          }
        }
      };
    }
  }

  @Before
  public void setUp() {
    // Clears the chain left by an earlier outer test, so the order check starts fresh each time.
    CidrRegressionFixture.ourCurrentTestChain = null;
    PROJECTS.clear();
    ourProject = "regression";
  }

  @After
  public void tearDown() throws Exception {
    // The shared project stays open after each inner test because of KEEP_FOR_NEXT_TEST, so it is
    // closed here.
    if (ourProjectFixture != null) ourProjectFixture.closeProjectAndCleanup();
    ourProjectFixture = null;
    FileUtil.delete(RESULTS);
  }

  private static TestCase test(Class<? extends TestCase> testClass, String name) throws Exception {
    // Uses the no-argument constructor, and then the name picks which method JUnit 3 runs.
    TestCase test = testClass.getDeclaredConstructor().newInstance();
    test.setName(name);
    return test;
  }

  /** Runs the tests in this order, with the inspection registered if given; the failures, as "test: message". */
  private static List<String> run(Class<? extends LocalInspectionTool> inspection, TestCase... tests) {
    // The inspection is registered under this disposable, and the finally block removes it even if
    // the suite throws, so it never leaks into the next outer test.
    Disposable disposable = Disposer.newDisposable();
    if (inspection != null) {
      LocalInspectionEP ep = new LocalInspectionEP();
      ep.implementationClass = inspection.getName();
      LocalInspectionEP.LOCAL_INSPECTION.getPoint().registerExtension(ep, disposable);
    }
    TestSuite suite = new TestSuite();
    for (TestCase test : tests) suite.addTest(test);
    TestResult result = new TestResult();
    try {
      suite.run(result);
    }
    finally {
      Disposer.dispose(disposable);
    }
    List<String> failures = new ArrayList<>();
    // Errors come first, then failures. failedTest() prints as "name(class)", which is why a check
    // can look for "testOpening(".
    result.errors().asIterator().forEachRemaining(f -> failures.add(f.failedTest() + ": " + f.thrownException()));
    result.failures().asIterator().forEachRemaining(f -> failures.add(f.failedTest() + ": " + f.thrownException()));
    return failures;
  }

  @Test
  public void runnerRunsTheChainsFirstTestFirstAndTheNextReusesItsProject() {
    // The runner orders the chain, so testOpening runs first, and testInspections then finds the
    // same project still open.
    Result result = new JUnitCore().run(Request.runner(new CidrRegressionRunner(ChainTestCase.class)));
    assertThat(result.getFailures()).isEmpty();
    assertThat(result.getRunCount()).isEqualTo(2);
    assertThat(PROJECTS).hasSize(2);
    assertThat(PROJECTS.get(1)).isSameAs(PROJECTS.get(0));
    // no problem reported and none expected, in an empty folder; the (empty) results are published
    assertThat(new File(RESULTS, "Inspections-Regression")).isDirectory();
  }

  @Test
  public void runnerGroupsTestsByChainWithTheFirstAheadAndUnannotatedLast() {
    assertThat(new CidrRegressionRunner(OrderTestCase.class).getDescription().getChildren())
      .extracting(Description::getMethodName).containsExactly("testE", "testB", "testA", "testC", "testD");
  }

  @Test
  public void chainInTheWrongOrderFails() throws Exception {
    // A plain suite does no reordering, so testInspections runs before the FIRST-marked
    // testOpening. Only testOpening fails, naming the missing runner.
    assertThat(run(null, test(ChainTestCase.class, "testInspections"), test(ChainTestCase.class, "testOpening")))
      .singleElement().asString().startsWith("testOpening(").contains("Incorrect order of test, probably @RunWith is not set");
  }

  @Test
  public void timedStepRunsUntimedOutsidePerformanceMode() throws Exception {
    CidrTestDataFixture testData = new CidrTestDataFixture(CidrTestDataFixture.getRegressionTestData());
    AtomicInteger runs = new AtomicInteger();
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Captures stdout to count the statistic line printed for the step, and the finally block
    // restores it.
    System.setOut(new PrintStream(out, true));
    double untimed = -1;
    double timed = -1;
    try {
      for (boolean performance : new boolean[]{false, true}) {
        // The loop runs with performance false first, then true. No test case is given, and each
        // fixture gets a new project fixture.
        CidrRegressionFixture fixture =
          new CidrRegressionFixture(performance, null, "Regression", "regression/project.yaml", null, testData, new OCMockProjectFixture(testData));
        double time = fixture.testPerformance(fixture.curveOnChart("Step"), () -> {
          runs.incrementAndGet();
          Thread.sleep(20);
        });
        if (performance) timed = time;
        else untimed = time;
      }
    }
    finally {
      System.setOut(stdout);
    }
    // The step runs in both modes (runs is 2). It is timed only in performance mode: 0 without it,
    // and at least the 20 ms sleep with it. The statistic is printed just once.
    assertThat(runs).hasValue(2);
    assertThat(untimed).isZero();
    assertThat(timed).isGreaterThanOrEqualTo(20);
    assertThat(out.toString()).containsOnlyOnce("##teamcity[buildStatisticValue key='Step: Regression' value='");
  }

  @Test
  public void inspectionsFailOnUnreportedProblemsNamingCategoryAndCount() throws Exception {
    ourProject = "regression-fail";
    assertThat(run(MarkerInspection.class, test(ChainTestCase.class, "testInspections"))).singleElement().asString()
      .contains("Expected problems: 3\nReported problems: 2\nUnreported problems: 1\n  Marker: 1\nUnexpected problems: 0\n");
    assertThat(Files.readAllLines(new File(RESULTS, "Inspections-Regression/Marker.txt").toPath()))
      .containsExactly("main.cpp:2: WARNING: Marker found", "main.cpp:3: WARNING: Marker found");
    // none expected, two reported
    ourProject = "regression";
    // Drops the shared fixture so the next run opens the "regression" project instead of reusing
    // "regression-fail". There, nothing is expected, so both reported markers count as unexpected.
    ourProjectFixture.closeProjectAndCleanup();
    ourProjectFixture = null;
    assertThat(run(MarkerInspection.class, test(ChainTestCase.class, "testInspections"))).singleElement().asString()
      .contains("Expected problems: 0\nReported problems: 2\nUnreported problems: 0\nUnexpected problems: 2\n  Marker: 2\n");
  }

  @Test
  public void blockWithoutCancellationCheckIsReported() throws Exception {
    // The 600 ms of BlockInspection with no cancellation check is reported as one block on one
    // thread.
    assertThat(run(BlockInspection.class, test(ResponsivenessTestCase.class, "testResponsiveness"))).singleElement().asString()
      .contains("1 blocks found across 1 threads");
  }
}
