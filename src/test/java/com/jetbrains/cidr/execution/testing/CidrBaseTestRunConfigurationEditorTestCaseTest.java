/*
 * Runs the inherited editor suite over a product built only from these types. The constructor
 * passes the known targets and build configurations, and Delegate supplies the pieces the suite
 * asks for: a factory that makes each configuration by cloning a template, the producer class,
 * targets by name and the editor. A new configuration picks a known target and build
 * configuration, the producer copies the build configuration of the selected configuration, and
 * the editor writes back only the suite text.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.impl.RunManagerImpl;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.CidrCodeInsightFixture;
import com.jetbrains.cidr.CidrTestDataFixture;
import com.jetbrains.cidr.CidrTestProject;
import com.jetbrains.cidr.CidrTestProjects;
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.CidrContextConfigurationProducerFixture;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.CidrTestFixtureDelegate;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture;
import com.jetbrains.cidr.lang.fixtures.OCMockProjectFixture;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The editor suite over a product of the test's own: targets by name, a test configuration that falls back to the first
 * known target and build configuration, and a producer that takes the build configuration of the selected
 * configuration, if any.
 */
@CidrTestProject(project = CidrTestProjects.RUN_CONFIGURATIONS)
public class CidrBaseTestRunConfigurationEditorTestCaseTest extends CidrBaseTestRunConfigurationEditorTestCase<
  CidrBuildConfiguration, CidrBaseTestRunConfigurationEditorTestCaseTest.Target, CidrBaseTestRunConfigurationEditorTestCaseTest.TestConfiguration,
  OCMockProjectFixture, CidrExecutionFixture<OCMockProjectFixture>, CidrDebuggingFixture<CidrExecutionFixture<OCMockProjectFixture>>,
  CidrCodeInsightFixture, CidrBaseTestRunConfigurationEditorTestCaseTest.Producer, CidrBaseTestRunConfigurationEditorTestCaseTest.Delegate> {
  /**
   * The order matters: the first entry of each list is the fallback in onNewConfigurationCreated.
   */
  private static final List<String> TARGETS = List.of("app", "tests", "crashing_tests");
  private static final List<String> CONFIGURATIONS = List.of("Debug", "Release");

  public CidrBaseTestRunConfigurationEditorTestCaseTest() {
    // The four names that follow are all entries of the two lists.
    super(TARGETS.toArray(new String[0]), CONFIGURATIONS.toArray(new String[0]), "tests", "crashing_tests", "Debug", "Release", new Delegate());
  }

  @Override
  protected OCMockProjectFixture createProjectFixture() {
    return new OCMockProjectFixture(myTestDataFixture);
  }

  /**
   * The record component is named getName, so its accessor is getName(); two targets with the same
   * name are equal.
   */
  public record Target(String getName) implements CidrBuildTarget<CidrBuildConfiguration> {
  }

  public static class TestConfiguration extends CidrRunConfiguration<CidrBuildConfiguration, Target> implements CidrTestRunConfiguration {
    private final Project myProject;
    /**
     * Not final because clone puts a new data object in the copy.
     */
    private CidrTestRunConfigurationData myTestData = new CidrTestRunConfigurationData();

    TestConfiguration(Project project) {
      super(null);
      myProject = project;
    }

    Project getProject() {
      return myProject;
    }

    @Override
    public CidrTestRunConfigurationData getTestData() {
      return myTestData;
    }

    @Override
    public void onNewConfigurationCreated() {
      BuildTargetAndConfigurationData data = getTargetAndConfigurationData();
      // Keeps the current target or build configuration only if the list knows it: a null target
      // becomes app, and an unknown name such as Profile becomes Debug.
      String target = data.target != null && TARGETS.contains(data.target.targetName) ? data.target.targetName : TARGETS.getFirst();
      String configuration = data.configurationName != null && CONFIGURATIONS.contains(data.configurationName) ? data.configurationName : CONFIGURATIONS.getFirst();
      setTargetAndConfigurationData(new BuildTargetAndConfigurationData(myProject.getName(), target, configuration));
    }

    @Override
    public TestConfiguration clone() {
      // The copy gets a new data object with the same test mode and suite, so editing the copy's
      // test data leaves the template's alone.
      TestConfiguration copy = (TestConfiguration)super.clone();
      copy.myTestData = new CidrTestRunConfigurationData();
      copy.myTestData.setTestMode(myTestData.getTestMode());
      copy.myTestData.setTestSuite(myTestData.getTestSuite());
      return copy;
    }
  }

  public static class Producer extends CidrTestRunConfigurationProducer<CidrBuildConfiguration, Target, TestConfiguration, Object> {
    @Override
    public void setupTarget(TestConfiguration configuration, List<Target> targets) {
      // A selected configuration must be a TestConfiguration, or the cast fails; with none
      // selected the configuration's own build configuration is kept.
      RunnerAndConfigurationSettings selected = RunManagerImpl.getInstanceImpl(configuration.getProject()).getSelectedConfiguration();
      TestConfiguration source = selected != null ? (TestConfiguration)selected.getConfiguration() : configuration;
      // The target is always the first of those given, so an empty list fails here.
      configuration.setTargetAndConfigurationData(new BuildTargetAndConfigurationData(
        configuration.getProject().getName(), targets.getFirst().getName(), source.getTargetAndConfigurationData().configurationName));
    }
  }

  /** Applies the suite field and no target. */
  static class Editor extends CidrTestRunConfigurationEditor<TestConfiguration> {
    @Override
    public void applyTo(TestConfiguration configuration) {
      // Clears target and build configuration, keeping only the project name.
      configuration.setTargetAndConfigurationData(new BuildTargetAndConfigurationData(configuration.getProject().getName(), null, null));
      configuration.getTestData().setTestSuite(getSuiteField().getText());
    }

    /** The suites are the words of the field; it names a suite when it holds one word. */
    @Override
    public TestScopeEditor getTestScopeEditor() {
      // Built when this method is called, so later edits to the field are not seen. Duplicates
      // collapse in order: A B A gives A and B, which is invalid, and an empty field splits to one
      // empty name, which counts as valid.
      Set<String> suites = new LinkedHashSet<>(List.of(getSuiteField().getText().trim().split("\\s+")));
      return new TestScopeEditor() {
        @Override
        public Set<String> collectSuiteTests() {
          return suites;
        }

        @Override
        public boolean isValidSuiteName() {
          return suites.size() == 1;
        }
      };
    }
  }

  static class Delegate implements CidrTestFixtureDelegate<OCMockProjectFixture, CidrExecutionFixture<OCMockProjectFixture>,
    CidrDebuggingFixture<CidrExecutionFixture<OCMockProjectFixture>>, CidrCodeInsightFixture>, CidrContextConfigurationProducerFixture<Target, Producer> {
    /**
     * The template is a fresh TestConfiguration, and each created configuration is a renamed clone
     * of the template, which must be a TestConfiguration.
     */
    private final ConfigurationFactory myFactory = new ConfigurationFactory() {
      @Override
      public RunConfiguration createTemplateConfiguration(Project project) {
        return new TestConfiguration(project);
      }

      @Override
      public RunConfiguration createConfiguration(String name, RunConfiguration template) {
        TestConfiguration configuration = ((TestConfiguration)template).clone();
        configuration.setName(name);
        return configuration;
      }
    };

    @Override
    public CidrTestDataFixture createTestDataFixture(Path testDataDir) {
      return new CidrTestDataFixture(testDataDir);
    }

    @Override
    public ConfigurationFactory getContextConfigurationTypeFactory() {
      return myFactory;
    }

    @Override
    public Class<Producer> getContextConfigurationProducerClass() {
      return Producer.class;
    }

    @Override
    public Target getTestTargetByName(Project project, String targetName) {
      // Any name gives a target; it is not checked against TARGETS.
      return new Target(targetName);
    }

    @Override
    public CidrTestRunConfigurationEditor<?> createEditor(Project project) {
      return new Editor();
    }

    @Override
    public boolean shouldSetupConfiguration() {
      return true;
    }
  }
}
