/*
 * Abstract base for tests of a test run configuration editor and of the producer that fills test
 * run configurations from context. afterProjectOpened creates the editor, registers it with the
 * test root disposable and builds its component; only then does it open the completion fixture,
 * which works on the editor's suite field. Suite tests type text into that field and query the
 * editor's test scope editor. Inheritance tests set fixed defaults on the project's configuration
 * template for the delegate's factory. They then create configurations from that template and
 * check that the defaults and an acceptable target and configuration name were copied.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.impl.RunManagerImpl;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.Cancellation;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.ui.TextFieldWithAutoCompletion;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CidrCodeInsightFixture;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrTestDataFixture;
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.CidrContextConfigurationProducerFixture;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.CidrTestFixtureDelegate;
import com.jetbrains.cidr.execution.CidrTextFieldWithAutoCompletionFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * The type parameters tie the build configuration, target, run configuration and producer types to
 * one delegate, which supplies the fixtures, the configuration factory, the producer class, the
 * editor and target lookup by name.
 */
public abstract class CidrBaseTestRunConfigurationEditorTestCase<
  BC extends CidrBuildConfiguration,
  TARGET extends CidrBuildTarget<BC>,
  CONFIGURATION extends CidrRunConfiguration<BC, TARGET> & CidrTestRunConfiguration,
  PROJECT_FIXTURE extends CidrProjectFixture<?>,
  EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
  DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>,
  CODE_INSIGHT_FIXTURE extends CidrCodeInsightFixture,
  PRODUCER extends CidrTestRunConfigurationProducer<?, ?, ?, ?>,
  DELEGATE extends CidrTestFixtureDelegate<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE, CODE_INSIGHT_FIXTURE> & CidrContextConfigurationProducerFixture<TARGET, PRODUCER>
  >
  extends CidrBaseTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE, CODE_INSIGHT_FIXTURE, DELEGATE> {

  /**
   * targets and valid_configurations list every name accepted when nothing specific is inherited.
   * target_tests and target_crashing_tests are two distinct targets the context tests switch
   * between, and config_debug and config_release are two configuration names the
   * selected-configuration test switches between.
   */
  protected CidrBaseTestRunConfigurationEditorTestCase(String @NotNull [] targets,
                                                       String @NotNull [] valid_configurations,
                                                       @NotNull String target_tests,
                                                       @NotNull String target_crashing_tests,
                                                       @NotNull String config_debug,
                                                       @NotNull String config_release,
                                                       @NotNull DELEGATE delegate) {
    super(delegate);

    myValidTargets = targets;
    myValidConfigurations = valid_configurations;
    myTargetTests = target_tests;
    myTargetCrashingTests = target_crashing_tests;
    myConfigDebug = config_debug;
    myConfigRelease = config_release;
  }

  private final String myValidTargets[];
  private final String myValidConfigurations[];

  private final String myTargetTests;
  private final String myTargetCrashingTests;
  private final String myConfigDebug;
  private final String myConfigRelease;

  /**
   * Created in setUpFixtures; its text field is read from myConfigurationEditor, so it can only be
   * used once afterProjectOpened has assigned the editor.
   */
  protected CidrTextFieldWithAutoCompletionFixture myCompletionFixture;
  /**
   * Non-null only between afterProjectOpened and beforeProjectClosed.
   */
  protected CidrTestRunConfigurationEditor myConfigurationEditor;

  @Override
  public void afterProjectOpened() {
    myConfigurationEditor = createEditor();
    Disposer.register(getTestRootDisposable(), myConfigurationEditor);
    // The editor's component is built inside a write action before the completion fixture opens,
    // so the suite field it returns is already part of a built component.
    WriteAction.computeAndWait(() -> myConfigurationEditor.getComponent());
    myCompletionFixture.afterProjectOpened();
  }

  @Override
  public void beforeProjectClosed() {
    // Teardown runs in the reverse order of setup: the completion fixture is closed while its
    // suite field still belongs to a live editor, and only then is the editor disposed and the
    // reference cleared.
    myCompletionFixture.beforeProjectClosed();
    Disposer.dispose(myConfigurationEditor);
    myConfigurationEditor = null;
  }

  @Override
  @NotNull
  protected CidrTestDataFixture createTestDataFixture() {
    return myDelegate.createTestDataFixture(CidrTestDataFixture.getCLionTestData());
  }

  @Override
  protected boolean runInDispatchThread() {
    // A test whose name ends in "_Async", for example testFoo_Async, returns false here; every
    // other test returns true.
    return !getName().endsWith("_Async");
  }

  /**
   * Fixed defaults written into the template by setupTemplateConfigurationWithDefaults and
   * expected back by assertDefaults on every configuration created from it.
   */
  private static final Map<String, String> TEST_ENVS = Map.of("TESTVAR", "TESTVAL");
  private static final String TEST_PROGRAM_PARAMETERS = "-test_test_test";
  private static final String DEFAULT_SUITE = "DefaultSuite";

  @Override
  protected void setUpFixtures() throws Exception {
    super.setUpFixtures();
    // The fixture uses SMART completion and takes the editor's suite field as the field under
    // test.
    myCompletionFixture = new CidrTextFieldWithAutoCompletionFixture(CompletionType.SMART) {
      @Override
      protected TextFieldWithAutoCompletion createTextFieldWithCompletion() {
        return myConfigurationEditor.getSuiteField();
      }
    };
  }

  /**
   * Checks that editing the suite field does not count as an out-of-block change in the symbol
   * table cache.
   */
  public void testNotIncreasingOutOfCodeModificationTracker() {
    final Document document = myConfigurationEditor.getSuiteField().getDocument();
    final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(myProjectFixture.getProject());

    // setText and commitDocument run in one write action, so the PSI is in sync with the document
    // before the tracker is read.
    final Consumer<String> updateDocument = str -> {
      WriteAction.runAndWait(() -> {
        document.setText(str);
        psiDocumentManager.commitDocument(document);
      });
    };

    final ModificationTracker oobTracker = FileSymbolTablesCache.getInstance(getProject()).getOutOfBlockModificationTracker();
    // The first edit sets a baseline once the field already holds text, so only the edit from "1"
    // to "2" is measured.
    updateDocument.consume("1");
    final long previousCount = oobTracker.getModificationCount();
    updateDocument.consume("2");
    assertEquals(previousCount, oobTracker.getModificationCount());
  }

  /**
   * Sets the suite text and collects the matching suite tests inside a non-cancelable section; the
   * comparison is ordered, so expected must list suites in the order the set iterates them.
   */
  protected void assertTestList(String text, String... expected) {
    myConfigurationEditor.getSuiteField().setText(text);
    final Set<String> suites = Cancellation.computeInNonCancelableSection(() -> myConfigurationEditor.getTestScopeEditor().collectSuiteTests());
    assertOrderedEquals(suites, expected);
  }

  protected void assertValid(String text) {
    assertValid(text, true);
  }

  protected void assertInvalid(String text) {
    assertValid(text, false);
  }

  /**
   * Shared by assertValid and assertInvalid: sets the suite text, then compares the scope editor's
   * validity verdict with the expected flag.
   */
  private void assertValid(String text, boolean valid) {
    myConfigurationEditor.getSuiteField().setText(text);
    assertEquals(valid, myConfigurationEditor.getTestScopeEditor().isValidSuiteName());
  }

  /**
   * A configuration created from the factory but never added to the run manager gets the editor's
   * state applied; the test expects it to end with neither target nor configuration name. It is
   * removed in finally even if an assertion fails.
   */
  public void testEmptyTargetSetup() throws Exception {
    final RunManager runManager = RunManager.getInstance(getProject());
    final RunnerAndConfigurationSettings empty = runManager.createConfiguration("empty", getTestRunConfigurationTypeFactory());
    try {
      final CONFIGURATION emptyConfiguration = (CONFIGURATION)empty.getConfiguration();
      myConfigurationEditor.applyTo(emptyConfiguration);
      final BuildTargetAndConfigurationData data = emptyConfiguration.getTargetAndConfigurationData();
      assertNull(data.target);
      assertNull(data.configurationName);
    }
    finally {
      runManager.removeConfiguration(empty);
    }
  }

  /**
   * Wraps one name in a one-element array for the acceptable-name parameters. For example,
   * fromItem("Debug") accepts only "Debug".
   */
  @Contract(pure = true)
  public static String @NotNull [] fromItem(@NotNull String item) {
    return new String[]{item};
  }

  /**
   * Three phases are run against one template. First, a template with no target accepts any valid
   * target and configuration. Next, every target and configuration pair set on the template must
   * be copied exactly. Last, names the project lacks make the check accept any valid pair again.
   * The strings "fromEmpty", "inherited" and "error" are only configuration names.
   */
  public void testTargetInheritanceWhenCreatingInEditor() {
    final ConfigurationFactory factory = getTestRunConfigurationTypeFactory();
    final CONFIGURATION template = setupTemplateConfigurationWithDefaults(factory);

    assertNewConfigurationFromTemplateWithDefaults(factory, myValidTargets, myValidConfigurations, "fromEmpty");

    for (String targetName : myValidTargets) {
      for (String configurationName : myValidConfigurations) {
        template.setTargetAndConfigurationData(new BuildTargetAndConfigurationData(getProject().getName(), targetName, configurationName));
        assertNewConfigurationFromTemplateWithDefaults(factory, fromItem(targetName), fromItem(configurationName), "inherited");
      }
    }

    template.setTargetAndConfigurationData(new BuildTargetAndConfigurationData(
      getProject().getName(), "AbsentTarget", "AbsentConfiguration"));
    assertNewConfigurationFromTemplateWithDefaults(factory, myValidTargets, myValidConfigurations, "error");
  }

  public void testTargetInheritanceInContextWithoutSelectedConfiguration() {
    // Clearing the selection makes setupTarget run with no selected configuration.
    final RunManagerImpl runManager = RunManagerImpl.getInstanceImpl(getProject());
    runManager.setSelectedConfiguration(null);

    final CidrTestRunConfigurationProducer<BC, TARGET, CONFIGURATION, ?> producer = getTestRunConfigurationProducer();
    final ConfigurationFactory factory = getTestRunConfigurationTypeFactory();
    final CONFIGURATION template = setupTemplateConfigurationWithDefaults(factory);

    // For each configuration name, both new configurations first inherit myTargetTests.
    // setupTarget then keeps that target in the good case and switches to myTargetCrashingTests in
    // the bad case, and in both cases the template's configuration name and defaults survive.
    for (String configurationName : myValidConfigurations) {
      template.setTargetAndConfigurationData(new BuildTargetAndConfigurationData(getProject().getName(), myTargetTests, configurationName));

      final CONFIGURATION fromTemplateGood = assertNewConfigurationFromTemplateWithDefaults(factory, fromItem(myTargetTests), fromItem(configurationName), "inherited");
      // createMaybeSingletonList gives an empty list for a null target and a one-element list
      // otherwise.
      producer.setupTarget(fromTemplateGood, ContainerUtil.createMaybeSingletonList(getTestTargetByName(myTargetTests)));
      checkSettingsWithDefaults(fromItem(myTargetTests), fromItem(configurationName), fromTemplateGood);

      final CONFIGURATION fromTemplateBad = assertNewConfigurationFromTemplateWithDefaults(factory, fromItem(myTargetTests), fromItem(configurationName), "inherited");
      producer.setupTarget(fromTemplateBad, ContainerUtil.createMaybeSingletonList(getTestTargetByName(myTargetCrashingTests)));
      checkSettingsWithDefaults(fromItem(myTargetCrashingTests), fromItem(configurationName), fromTemplateBad);
    }
  }


  /**
   * Here a configuration is selected, so the expected configuration name follows the selected one
   * rather than the template's. Release is expected while the selection holds Release, and Debug
   * after the selection changes to Debug, although the template still names Release.
   */
  public void testTargetInheritanceInContextWithSelectedConfiguration() {
    final RunManagerImpl runManager = RunManagerImpl.getInstanceImpl(getProject());
    final RunnerAndConfigurationSettings selected = runManager.createConfiguration("selected", getTestRunConfigurationTypeFactory());
    runManager.addConfiguration(selected);
    try {
      // The selected settings were added to the run manager on the line above, so they can be
      // selected; finally removes them again.
      runManager.setSelectedConfiguration(selected);

      final ConfigurationFactory factory = getTestRunConfigurationTypeFactory();
      final CONFIGURATION template = setupTemplateConfigurationWithDefaults(factory);
      template.setTargetAndConfigurationData(new BuildTargetAndConfigurationData(getProject().getName(), myTargetTests, myConfigRelease));

      final CidrTestRunConfigurationProducer<BC, TARGET, CONFIGURATION, ?> producer = getTestRunConfigurationProducer();
      final CONFIGURATION fromTemplateGood = assertNewConfigurationFromTemplateWithDefaults(
        factory, fromItem(myTargetTests), fromItem(myConfigRelease), "inherited");
      final CONFIGURATION selectedConfiguration = (CONFIGURATION)selected.getConfiguration();

      // Test target
      selectedConfiguration.setTargetAndConfigurationData(new BuildTargetAndConfigurationData(getProject().getName(), myTargetTests, myConfigRelease));
      // The same configuration, fromTemplateGood, is passed to setupTarget four times, so each
      // check depends on the calls before it. The target swings between myTargetTests and
      // myTargetCrashingTests each time.
      producer.setupTarget(fromTemplateGood, ContainerUtil.createMaybeSingletonList(getTestTargetByName(myTargetTests)));
      checkSettingsWithDefaults(fromItem(myTargetTests), fromItem(myConfigRelease), fromTemplateGood);

      producer.setupTarget(fromTemplateGood, ContainerUtil.createMaybeSingletonList(getTestTargetByName(myTargetCrashingTests)));
      checkSettingsWithDefaults(fromItem(myTargetCrashingTests), fromItem(myConfigRelease), fromTemplateGood);

      // Test configuration
      selectedConfiguration.setTargetAndConfigurationData(new BuildTargetAndConfigurationData(getProject().getName(), myTargetTests, myConfigDebug));
      // After the selection switches to Debug, the same two target swaps are repeated and Debug is
      // now the expected configuration name.
      producer.setupTarget(fromTemplateGood, ContainerUtil.createMaybeSingletonList(getTestTargetByName(myTargetTests)));
      checkSettingsWithDefaults(fromItem(myTargetTests), fromItem(myConfigDebug), fromTemplateGood);

      producer.setupTarget(fromTemplateGood, ContainerUtil.createMaybeSingletonList(getTestTargetByName(myTargetCrashingTests)));
      checkSettingsWithDefaults(fromItem(myTargetCrashingTests), fromItem(myConfigDebug), fromTemplateGood);
    }
    finally {
      runManager.removeConfiguration(selected);
    }
  }

  /**
   * Modifies the shared project template for the factory rather than a copy, so its values reach
   * every configuration the test creates afterwards. onNewConfigurationCreated is called before
   * the defaults are set, so those defaults are the last values written.
   */
  protected CONFIGURATION setupTemplateConfigurationWithDefaults(ConfigurationFactory factory) {
    final CONFIGURATION template =
      (CONFIGURATION)RunManager.getInstance(getProject()).getConfigurationTemplate(factory).getConfiguration();
    template.onNewConfigurationCreated();

    template.setEnvs(TEST_ENVS);
    template.setProgramParameters(TEST_PROGRAM_PARAMETERS);
    template.setWorkingDirectory(getHomePath());

    template.getTestData().setTestMode(CidrTestRunConfigurationData.Mode.SUITE_TEST);
    template.getTestData().setTestSuite(DEFAULT_SUITE);
    return template;
  }

  protected void assertDefaults(CONFIGURATION configuration) {
    // Envs are compared through toString, so any map holding the single entry prints as
    // {TESTVAR=TESTVAL} and matches regardless of map class.
    assertEquals(TEST_ENVS.toString(), configuration.getEnvs().toString());
    assertEquals(TEST_PROGRAM_PARAMETERS, configuration.getProgramParameters());
    assertNotNull(configuration.getWorkingDirectory());
    // Backslashes are turned into slashes on both sides, so C:\home and C:/home compare equal.
    assertEquals(getHomePath().replace('\\', '/'), configuration.getWorkingDirectory().replace('\\', '/'));

    assertEquals(CidrTestRunConfigurationData.Mode.SUITE_TEST, configuration.getTestData().getTestMode());
    assertEquals(DEFAULT_SUITE, configuration.getTestData().getTestSuite());
  }

  @NotNull
  public CONFIGURATION assertNewConfigurationFromTemplateWithDefaults(@NotNull ConfigurationFactory factory,
                                                                      String @NotNull [] acceptableTargetNames,
                                                                      String @NotNull [] acceptableConfigurationNames,
                                                                      @NotNull String configName) {
    // The configuration is created from the factory and its template but is not added to the run
    // manager.
    final RunnerAndConfigurationSettings settings = RunManager.getInstance(getProject()).createConfiguration(configName, factory);

    final CONFIGURATION runConfiguration = (CONFIGURATION)settings.getConfiguration();
    // Like the template, the new configuration gets onNewConfigurationCreated before its target
    // and defaults are checked.
    runConfiguration.onNewConfigurationCreated();
    checkSettingsWithDefaults(acceptableTargetNames, acceptableConfigurationNames, runConfiguration);
    return runConfiguration;
  }

  public void checkSettingsWithDefaults(String @NotNull [] acceptableTargetNames,
                                        String @NotNull [] acceptableConfigurationNames,
                                        CONFIGURATION runConfiguration) {
    final BuildTargetAndConfigurationData targetAndConfigurationData = runConfiguration.getTargetAndConfigurationData();
    // The target must always be present and one of the acceptable names. The configuration name is
    // checked only when the delegate says configurations are set up, and the defaults are checked
    // in every case.
    assertNotNull(targetAndConfigurationData);
    assertNotNull(targetAndConfigurationData.target);

    assertOneOf(targetAndConfigurationData.target.targetName, acceptableTargetNames);
    if (myDelegate.shouldSetupConfiguration())
      assertOneOf(targetAndConfigurationData.configurationName, acceptableConfigurationNames);

    assertDefaults(runConfiguration);
  }

  @NotNull
  protected CidrTestRunConfigurationEditor createEditor() {
    return myDelegate.createEditor(getProject());
  }

  @NotNull
  public ConfigurationFactory getTestRunConfigurationTypeFactory() {
    return myDelegate.getContextConfigurationTypeFactory();
  }

  @NotNull
  public CidrTestRunConfigurationProducer<BC, TARGET, CONFIGURATION, ?> getTestRunConfigurationProducer() {
    // The producer class comes from the delegate; the raw instance is returned unchecked as the
    // generic producer type.
    final CidrTestRunConfigurationProducer instance = RunConfigurationProducer.getInstance(myDelegate.getContextConfigurationProducerClass());
    return instance;
  }

  @NotNull
  public TARGET getTestTargetByName(@NotNull String targetName) {
    // Looks up the target by name through the delegate for the current project; used to feed
    // setupTarget with myTargetTests or myTargetCrashingTests.
    return myDelegate.getTestTargetByName(getProject(), targetName);
  }
}
