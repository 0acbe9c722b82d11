/*
 * Checks the lifecycle kept by CidrTestCase by running the JUnit 3 tests of MockProjectTestCase
 * through run(), which fails on any error or failure. The fixtures and the test itself append to
 * the static EVENTS list, so the outer tests can check the order of setUp, the project open and
 * close callbacks, and tearDown. It also covers closing and reopening the project, and how
 * waitForTaskAndDispatchEvents hands back a task's exception.
 */
package com.jetbrains.cidr;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.EDT;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.lang.fixtures.OCMockProjectFixture;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache.SymbolsProperties.SymbolsKind;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceImpl;
import junit.framework.TestResult;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.assertj.core.api.Assertions.assertThat;

public class CidrTestCaseTest {
  /**
   * Shared between the inner test and the outer assertions; run() clears it before each test.
   */
  static final List<String> EVENTS = new ArrayList<>();

  /** Stands for the code-insight fixture: a dependent fixture that asks for symbols. */
  static class RecordingFixture implements CidrCodeInsightFixtureMarker, CidrProjectDependentFixture {
    private final CidrProjectFixture<?> myProjectFixture;

    RecordingFixture(CidrProjectFixture<?> projectFixture) {
      myProjectFixture = projectFixture;
    }

    @Override
    public void setUp() throws Exception {
      EVENTS.add("codeInsight setUp");
      // Registering here is what makes the project fixture call afterProjectOpened and
      // beforeProjectClosed on this fixture. It is removed again before "codeInsight tearDown" is
      // recorded.
      myProjectFixture.addProjectDependentFixture(this);
    }

    @Override
    public void tearDown() throws Exception {
      myProjectFixture.removeProjectDependentFixture(this);
      EVENTS.add("codeInsight tearDown");
    }

    @Override
    public void afterProjectOpened() {
      EVENTS.add("codeInsight opened");
    }

    @Override
    public void beforeProjectClosed() {
      EVENTS.add("codeInsight closed");
    }

    @Override
    public SymbolsKind shouldBuildSymbolTables() {
      // ONLY_USED is what testOpensProject expects to see as ", ONLY_USED" in the customizer
      // description, and it is why symbol tables are built.
      return SymbolsKind.ONLY_USED;
    }
  }

  public static class MockProjectTestCase extends CidrTestCase<OCMockProjectFixture, CidrExecutionFixture<OCMockProjectFixture>,
    CidrDebuggingFixtureMarker, RecordingFixture> {
    @Override
    protected CidrTestDataFixture createTestDataFixture() {
      return new CidrTestDataFixture(CidrPathManager.getCidrSourcesRoot());
    }

    @Override
    protected OCMockProjectFixture createProjectFixture() {
      return new OCMockProjectFixture(myTestDataFixture);
    }

    @Override
    protected CidrExecutionFixture<OCMockProjectFixture> createExecutionFixture() {
      // Only records its setUp and tearDown, so the event list shows where the execution fixture
      // sits in the order.
      return new CidrExecutionFixture<>(myProjectFixture) {
        @Override
        public void setUp() {
          EVENTS.add("execution setUp");
        }

        @Override
        public void tearDown() {
          EVENTS.add("execution tearDown");
        }
      };
    }

    @Override
    protected RecordingFixture createCodeInsightFixture() {
      return new RecordingFixture(myProjectFixture);
    }

    @Override
    protected void setUp() throws Exception {
      super.setUp();
      // Runs after super.setUp(), so both fixtures have already recorded their setUp before "test
      // opened".
      myProjectFixture.initProject(new CidrTestProjectDescription("projects/mock/project.yaml"));
    }

    @Override
    public void afterProjectOpened() {
      EVENTS.add("test opened");
    }

    @Override
    public void beforeProjectClosed() {
      EVENTS.add("test closed");
    }

    public void testOpensProject() {
      EVENTS.add("test body");
      // The mock project's configuration yields two configurations for the mock client.
      assertEquals(2, ((OCWorkspaceImpl)myProjectFixture.getWorkspace().getDelegate()).getConfigurations(OCMockProjectFixture.CLIENT_KEY).size());
      assertNotNull(findTestProjectSubFile("include/util.h"));
      assertEquals(", ONLY_USED", myProjectFixtureCustomizer.getDescription());
      assertTrue(FileSymbolTablesCache.shouldBuildTables());
    }

    public void testCloseAndReopen() throws Exception {
      Project before = getProject();
      // Clears the events so only those of the close and reopen are compared below.
      EVENTS.clear();
      closeAndReopenProject();
      assertTrue(before.isDisposed());
      assertNotSame(before, getProject());
      assertEquals(2, ((OCWorkspaceImpl)myProjectFixture.getWorkspace().getDelegate()).getConfigurations(OCMockProjectFixture.CLIENT_KEY).size());
      // On close, the dependent fixture is told before the test. On reopen, the test is told
      // before the fixture.
      assertEquals(List.of("codeInsight closed", "test closed", "test opened", "codeInsight opened"), EVENTS);
    }

    public void testTaskFailure() throws Exception {
      AtomicBoolean ranOnEdt = new AtomicBoolean();
      try {
        // The task's invokeAndWait returns, and its runnable ran on the EDT. The task's
        // IOException comes back as the cause of an ExecutionException.
        waitForTaskAndDispatchEvents(() -> {
          ApplicationManager.getApplication().invokeAndWait(() -> ranOnEdt.set(EDT.isCurrentThreadEdt()));
          throw new IOException("task failed");
        });
        fail("no exception");
      }
      catch (ExecutionException e) {
        assertEquals("task failed", e.getCause().getMessage());
      }
      assertTrue(ranOnEdt.get());
    }
  }

  /**
   * Runs one named test in a new instance and collects the stack traces of its errors and
   * failures, so a broken inner test shows its trace in the outer assertion.
   */
  private static void run(String testName) {
    EVENTS.clear();
    MockProjectTestCase test = new MockProjectTestCase();
    test.setName(testName);
    TestResult result = new TestResult();
    test.run(result);
    List<Object> problems = new ArrayList<>();
    result.errors().asIterator().forEachRemaining(f -> problems.add(f.trace()));
    result.failures().asIterator().forEachRemaining(f -> problems.add(f.trace()));
    assertThat(problems).isEmpty();
  }

  @Test
  public void setsUpInOrderAndTearsDownInReverse() {
    run("testOpensProject");
    // Execution setUp runs before code insight setUp. On opening, the test is told before code
    // insight, and the body comes after that. On closing, code insight is told and torn down, then
    // execution is torn down, and "test closed" comes last.
    assertThat(EVENTS).containsExactly("execution setUp", "codeInsight setUp", "test opened", "codeInsight opened", "test body",
                                       "codeInsight closed", "codeInsight tearDown", "execution tearDown", "test closed");
  }

  @Test
  public void closesAndReopensProject() {
    run("testCloseAndReopen");
  }

  @Test
  public void waitForTaskHandsBackTaskFailure() {
    run("testTaskFailure");
  }
}
