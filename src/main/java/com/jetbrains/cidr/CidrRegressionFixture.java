/*
 * Drives regression and performance tests of code analysis on a sample project. Each test method
 * first calls prepareProject, which may run only once per test and reuses the open project when
 * the static ourCurrentTestChain matches the test's annotated chain. Measured work goes through
 * testPerformance, which times and charts only when isPerformanceTest is set and otherwise just
 * runs the work, usually inside runWithProgress, which prints progress and rethrows failures. The
 * inspection test exports a filtered global inspection pass, converts the XML reports to sorted
 * per-category text and compares it with expected results. The responsiveness tests use indicators
 * that time per-thread CPU between cancellation checks and fail with stack samples when a gap is
 * too long.
 */
package com.jetbrains.cidr;

import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInsight.daemon.RainbowVisitor;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.InspectionsBundle;
import com.intellij.codeInspection.ex.GlobalInspectionContextImpl;
import com.intellij.codeInspection.ex.InspectionManagerEx;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.concurrency.JobScheduler;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.StandardProgressIndicator;
import com.intellij.openapi.progress.impl.ProgressManagerImpl;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase;
import com.intellij.openapi.progress.util.ProgressIndicatorWithDelayedPresentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.EdtTestUtil;
import com.intellij.testFramework.PlatformTestUtil;
import com.intellij.testFramework.UsefulTestCase;
import com.intellij.testFramework.fixtures.impl.CodeInsightTestFixtureImpl;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ThrowableConsumer;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.io.PathKt;
import com.intellij.util.io.ZipUtil;
import com.jetbrains.cidr.lang.OCFileTypeHelpers;
import com.jetbrains.cidr.lang.modulemap.resolve.AppCodeModuleErrorsTestChecker;
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapCache;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.impl.symbols.OCFileGlobalSymbolsCache;
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache;
import com.jetbrains.cidr.lang.symbols.symtable.building.OCModuleMapBuildingActivity;
import com.jetbrains.cidr.lang.symbols.symtable.building.OCSymbolTableBuildingUtil;
import com.jetbrains.cidr.lang.symbols.symtable.building.OCSymbolTablesBuildingActivity;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

public class CidrRegressionFixture extends CidrRegressionFixtureBase {
  /**
   * Inspection short names that runInspections always turns off, in both correctness and
   * performance runs; isToolEnabled checks this set before anything else.
   */
  private static final Set<String> DISABLED_INSPECTIONS = Set.of(
    "SpellCheckingInspection", "GrazieInspection", "GrazieInspectionRunner", "GrazieStyle",
    "InconsistentLineSeparators", "ProblematicWhitespace", "LossyEncoding", "LongLine",
    "TodoComment",
    "OCClangCompiler", "OCClangAnalyzer", "IncorrectFormatting"
  );

  /**
   * Short names enabled only when isPerformanceTest is true; in correctness runs they are off, so
   * their findings never reach the compared results.
   */
  private static final Set<String> PERF_ONLY_INSPECTIONS = Set.of(
    "OCUnusedMethod", "OCUnusedGlobalDeclaration", "OCUnusedStruct", "OCUnusedClass", "OCUnusedInstanceVariable",
    "OCUnusedProperty", "OCUnusedMacro", "UnusedParameter", "HidingNonVirtualFunction",
    "InfiniteRecursion", "OCDFA", "OCNotReleasedIvar", "OCSimplify", "OCNotLocalizedString",
    "UnusedImportStatement", "OCUnusedIncludeDirective", "NotImplementedMethods",
    "ValueMayNotFitIntoReceiver"
  );

  /**
   * When false, testPerformance runs work unmeasured and testInspections compares and publishes
   * results; when true, the comparison and publishing are skipped.
   */
  private final boolean isPerformanceTest;
  private final TestCase myTestCase;
  /**
   * Set by prepareProject so that a second call within the same fixture fails the test.
   */
  private boolean isPrepareProjectCalled;
  private final String myProjectDisplayName;
  private final String myRelativeProjectPath;
  private final String myPathToCopy;
  @NotNull
  private final CidrTestDataFixture myTestDataFixture;
  @NotNull
  private final CidrProjectFixture<?> myProjectFixture;
  /**
   * Chain of the project left open by the previous test, shared by all fixture instances so that a
   * later test in the same chain can reuse it; assigned only after a fresh open in prepareProject.
   */
  static CidrRegressionTest.@Nullable Chain ourCurrentTestChain = null;

  public static void main(String[] args) throws Exception {
    String project = "Cocos2D";
    String testName = "testInspections";
    String date = "...";
    boolean showFullResults = true;
  }

  public CidrRegressionFixture(
    boolean isPerformanceTest,
    TestCase testCase,
    String projectDisplayName,
    String relativeProjectPath,
    String pathToCopy,
    @NotNull CidrTestDataFixture testDataFixture,
    @NotNull CidrProjectFixture<?> projectFixture
  ) {
    this.isPerformanceTest = isPerformanceTest;
    myTestDataFixture = testDataFixture;
    myProjectFixture = projectFixture;
    myTestCase = testCase;
    myProjectDisplayName = projectDisplayName;
    myRelativeProjectPath = relativeProjectPath;
    myPathToCopy = pathToCopy;
  }

  /**
   * Delegates with the description's name, file and bundle as display name, relative project path
   * and path to copy.
   */
  public CidrRegressionFixture(
    boolean isPerformanceTest,
    TestCase testCase,
    ProjectDescription projectDescription,
    @NotNull CidrTestDataFixture testDataFixture,
    @NotNull CidrProjectFixture<?> projectFixture
  ) {
    this(
      isPerformanceTest, testCase,
      projectDescription.projectName, projectDescription.projectFile, projectDescription.projectBundle,
      testDataFixture, projectFixture);
  }

  protected @NotNull Project getProject() {
    return myProjectFixture.getProject();
  }

  /**
   * The curve is keyed by both chart name and this fixture's display name, so results of different
   * projects land on separate curves.
   */
  public final @NotNull CurveOnChart curveOnChart(@NotNull String chartName) {
    return CidrRegressionFixtureBase.curveOnChart(chartName, myProjectDisplayName);
  }

  /**
   * With isPerformanceTest false the runnable runs once, unmeasured, and 0 is returned; exceptions
   * from it still propagate.
   */
  @Override
  public double testPerformance(boolean forceFullGCAndMeasureMemoryUsage, @NotNull CurveOnChart curveOnChart, @NotNull ThrowableRunnable<? extends Exception> runnable) throws Exception {
    if (!isPerformanceTest) {
      runnable.run();
      return 0;
    }
    return super.testPerformance(forceFullGCAndMeasureMemoryUsage, curveOnChart, runnable);
  }

  /**
   * Published results go to the "results" folder of the test data.
   */
  @Override
  protected @NotNull File getDefaultPublishFolder() {
    return myTestDataFixture.getTestDataFile("results");
  }

  private @NotNull File getExpectedInspectionsResultsDir() {
    return getExpectedInspectionsResultsDir(getProject().getName());
  }

  /**
   * A hyphenated project name becomes nested directories: "Foo-Bar" splits into Foo and Bar,
   * giving "inspections-Foo/Bar" (with the platform separator) under the regression test data
   * root.
   */
  private static @NotNull File getExpectedInspectionsResultsDir(String projectName) {
    List<String> parts = StringUtil.split(projectName, "-");
    String path = "inspections-" + StringUtil.join(parts, File.separator);
    return CidrTestDataFixture.getRegressionTestData().resolve(path).toFile();
  }

  public void prepareProject() throws Exception {
    prepareProject(true);
  }

  /**
   * Module error checking is turned off for the rest of the test. If the previous test left the
   * same chain open and the fixture reports this project already opened, the project is only
   * re-initialized. Otherwise the chain decides: INITIAL closes everything, sets up serialization
   * and opens fresh; AFTER_REOPENING opens, saves and closes, then reopens only when openProject
   * is true.
   */
  public void prepareProject(boolean openProject) throws Exception {
    Assert.assertFalse("prepareProject() should only be called once in a test", isPrepareProjectCalled);
    AppCodeModuleErrorsTestChecker.INSTANCE.disable(myProjectFixture.getTestRootDisposable());
    isPrepareProjectCalled = true;
    CidrRegressionTest info = getRegressionInfo();
    CidrRegressionTest.Chain testChain = info.value();
    if (ourCurrentTestChain == testChain && myProjectFixture.isProjectAlreadyOpened(myRelativeProjectPath, myPathToCopy)) {
      // Reuse is valid only for a test that is not first in its chain; a FIRST test reaching this
      // branch means the tests ran out of order.
      Assert.assertNotSame("Incorrect order of test, probably @RunWith is not set", CidrRegressionTest.Order.FIRST, info.order());
      myProjectFixture.initProject(new CidrTestProjectDescription(myRelativeProjectPath, myPathToCopy, openProject));
    }
    else {
      switch (testChain) {
        case INITIAL:
          myProjectFixture.closeProjectAndCleanup();
          OCTestUtil.setupSerialization(myProjectFixture, false, true);
          myProjectFixture.initProject(new CidrTestProjectDescription(myRelativeProjectPath, myPathToCopy, openProject));
          break;
        case AFTER_REOPENING:
          // The project is opened here regardless of openProject, so that there is something to
          // save and close; openProject only controls the reopen below.
          myProjectFixture.initProject(new CidrTestProjectDescription(myRelativeProjectPath, myPathToCopy, true));
          myProjectFixture.saveAndCloseProject();
          if (openProject) {
            myProjectFixture.openProject(true);
          }
          break;
        default:
          Assert.fail("Unexpected chain: " + testChain);
          break;
      }
      // Recorded only after a fresh open, so the next test with the same chain can take the reuse
      // branch.
      ourCurrentTestChain = testChain;
    }
  }

  /**
   * Reads the chain and order annotation of the running test case and fails the test when it is
   * absent.
   */
  public @NotNull CidrRegressionTest getRegressionInfo() {
    CidrRegressionTest info = CidrRegressionRunner.getAnnotation(myTestCase);
    Assert.assertNotNull("Test is not annotated: " + myTestCase, info);
    return info;
  }

  /**
   * Prepares without opening, so the measured runnable covers only the opening itself.
   */
  public void testInitialOpening() throws Exception {
    prepareProject(false);
    runWithProgress("Opening project...", () -> {
      testPerformance(curveOnChart("Initial Project Opening"), () -> {
        myProjectFixture.openProject();
      });
    });
  }

  /**
   * With the AFTER_REOPENING chain, prepareProject(false) has already saved and closed the
   * project, so the timed openProject(true) measures a reopen.
   */
  public void testReopening() throws Exception {
    prepareProject(false);
    runWithProgress("Reopening project...", () -> {
      testPerformance(curveOnChart("Project Reopening"), () -> {
        myProjectFixture.openProject(true);
      });
    });
  }

  public void testRebuildingIndices() throws Exception {
    prepareProject();
    runWithProgress("Rebuilding indices...", () -> {
      testPerformance(curveOnChart("Rebuilding Indices"), () -> OCSymbolTablesBuildingActivity.getInstance(getProject()).rebuildSymbols());
    });
  }

  /**
   * Times two passes under one read action: a walk over all top-level and member symbols with a
   * processor that accepts everything, then a walk over the global symbols of each explicitly
   * specified project source; files whose PSI is not an OCFile are skipped.
   */
  public void testProcessingAllSymbols() throws Exception {
    prepareProject();
    runWithProgress("Processing symbols...", () -> {
      testPerformance(curveOnChart("Processing Symbols"), () -> ApplicationManager.getApplication().runReadAction(() -> {
        OCGlobalProjectSymbolsCache.processTopLevelAndMemberSymbols(getProject(), CommonProcessors.alwaysTrue(), null, false);

        for (VirtualFile eachProjectFile : OCSearchScope.getExplicitlySpecifiedProjectSourceFiles(getProject())) {
          PsiFile psiFile = PsiManager.getInstance(getProject()).findFile(eachProjectFile);
          if (psiFile instanceof OCFile) {
            OCFileGlobalSymbolsCache.processFile(psiFile, symbol -> true, null);
          }
        }
      }));
    });
  }

  /**
   * Measures rainbow highlighting of one file, given as an absolute path or as a path relative to
   * the project, or of every explicitly specified project source when fileToHighlight is null. For
   * a single file, "/" plus its name is appended to the curve's series.
   */
  public void testRainbowHighlighting(@NotNull RainbowVisitor rainbowVisitor, final @Nullable String fileToHighlight) throws Exception {
    runWithProgress("Opening project...", () -> {
      prepareProject();
    });

    VirtualFile vFile = null;
    if (fileToHighlight != null) {
      VirtualFile file = FileUtil.isAbsolute(fileToHighlight) ?
                         LocalFileSystem.getInstance().findFileByPath(fileToHighlight) :
                         myProjectFixture.findProjectSubFile(fileToHighlight);
      Assert.assertNotNull("file not found: " + fileToHighlight, file);
      vFile = file;
    }

    Application application = ApplicationManager.getApplication();
    // PSI caches are dropped in a write action on the event thread before timing, so the measured
    // run starts without the PSI built during project opening.
    application.invokeAndWait(() -> application.runWriteAction(() -> PsiManager.getInstance(getProject()).dropPsiCaches()));
    VirtualFile finalVFile = vFile;
    runWithProgress("Highlighting...", () -> {
      testPerformance(
        CidrRegressionFixtureBase.curveOnChart("Rainbow Highlighting", myProjectDisplayName + ((finalVFile != null) ? "/" + finalVFile.getName() : "")),
        () -> application.runReadAction(() -> {
          if (finalVFile != null) {
            rainbowProcessor(rainbowVisitor, finalVFile);
          }
          else {
            for (VirtualFile eachProjectFile : OCSearchScope.getExplicitlySpecifiedProjectSourceFiles(getProject())) {
              rainbowProcessor(rainbowVisitor, eachProjectFile);
            }
          }
        }));
    });
  }

  /**
   * Files the visitor reports as unsuitable are skipped; otherwise every PSI element is visited,
   * and returning true from the processor keeps the walk going to the end. The holder is local and
   * discarded, so only the work done is kept, not the highlights.
   */
  protected void rainbowProcessor(@NotNull RainbowVisitor rainbowVisitor, @NotNull VirtualFile vFile) {
    PsiFile file = PsiManager.getInstance(getProject()).findFile(vFile);
    if (rainbowVisitor.suitableForFile(file)) {
      HighlightInfoHolder infoHolder = new HighlightInfoHolder(file);
      rainbowVisitor.analyze(file, true, infoHolder,
                             () -> PsiTreeUtil.processElements(file, element -> {
                               rainbowVisitor.visit(element);
                               return true;
                             }));
    }
  }

  /**
   * Waits for resolve, collects all symbols once outside any timing, then times two separate
   * passes over the same list: cheap presentation data (base icon, name, location) and the full
   * icon computation.
   */
  public void testSymbolsPresentation() throws Exception {
    prepareProject();
    CidrTestCase.waitForResolve(getProject());

    List<OCSymbol> symbols = new ArrayList<>();
    runWithProgress("Processing symbols...", () ->
      OCGlobalProjectSymbolsCache.processTopLevelAndMemberSymbols(getProject(), symbol -> {
        symbols.add(symbol);
        return true;
      }, null, false));
    runWithProgress("Computing presentations...", () -> {
      testPerformance(curveOnChart("Symbol Presentations"), () -> ApplicationManager.getApplication().runReadAction(() -> {
        for (OCSymbol symbol : symbols) {
          symbol.getBaseIcon();
          symbol.getPresentableName();
          symbol.getLocationString();
        }
      }));
    });

    runWithProgress("Computing presentations...", () -> {
      testPerformance(curveOnChart("Full Icons computation"), () -> ApplicationManager.getApplication().runReadAction(() -> {
        for (OCSymbol symbol : symbols) {
          symbol.computeFullIconNow(null, getProject());
        }
      }));
    });
  }

  public void testResponsivenessDuringIndexing() throws Exception {
    // Reading each static field reflectively forces OCElementTypes and its constants to initialize
    // before indexing is measured.
    Field[] declaredFields = OCElementTypes.class.getDeclaredFields();
    for (Field each : declaredFields) {
        each.setAccessible(true);
        each.get(OCElementTypes.class);
    }

    Pair<Supplier<@NotNull ProgressIndicator>, ResponsivenessResult> checker = createResponsivenessChecker();

    // The checker's indicators are handed to symbol table building, and the factory is reset in
    // finally even if preparation fails.
    OCSymbolTableBuildingUtil.setIndicatorFactory(checker.first);
    try {
      // Any open project is closed first, so preparation runs under the checker from a closed
      // state.
      myProjectFixture.closeProjectAndCleanup();
      ProgressManagerImpl.__testWhileAlwaysCheckingCanceled(() -> {
        try {
          prepareProject();
        }
        catch (Exception e) {
          // The checked exception from prepareProject is wrapped so it can leave the callback.
          throw new RuntimeException(e);
        }
      });
    }
    finally {
      OCSymbolTableBuildingUtil.setIndicatorFactory(null);
    }

    checker.second.check(this, "Responsiveness During Indexing");
  }

  /**
   * Runs a whole-project inspection pass without exporting results, using an indicator from the
   * checker, then fails if any thread went too long between cancellation checks.
   */
  public void testResponsivenessDuringInspections() throws Exception {
    prepareProject();

    Pair<Supplier<@NotNull ProgressIndicator>, ResponsivenessResult> checker = createResponsivenessChecker();
    runInspections(null, r -> ProgressManagerImpl.__testWhileAlwaysCheckingCanceled(() -> {
      ProgressManager.getInstance().runProcess(() -> {
        try {
          r.run();
        }
        catch (Throwable e) {
          throw new RuntimeException(e);
        }
      }, checker.first.get());
    }));

    checker.second.check(this, "Responsiveness During Inspections");
  }

  /**
   * Runs on the thread that owns an indicator. On start it always stores a fresh baseline.
   * Otherwise, once the sampler has flagged the status with timesShouldBeUpdated, it adds the CPU
   * time since the last cancellation check as a delay candidate and stores a fresh baseline;
   * without the flag it returns at once, so repeated isCanceled calls between samples do no timing
   * work. Example: lastCanceled 1200 ms, now 1450 ms gives a delay of 250.
   */
  private static void updateCheckStatus(
    boolean isStartingUp, ConcurrentMap<Long, CheckStatus> perThreadStatus, ThreadMXBean bean,
    ResponsivenessResult result
  ) {
    long id = Thread.currentThread().getId();
    CheckStatus status = perThreadStatus.get(id);
    if (!isStartingUp && status != null && !perThreadStatus.get(id).timesShouldBeUpdated) {
      return;
    }

    // Thread user CPU time comes in nanoseconds; dividing by 1,000,000 gives milliseconds, so
    // delays count CPU work rather than wall time.
    long now = bean.getCurrentThreadUserTime() / 1000000;
    if (!isStartingUp && status != null) {
      long delay = now - status.lastCanceled;
      result.updateMaxDelay(delay);
    }

    // A new object rather than an update resets the probe count, so probe numbering restarts at 1
    // after each cancellation check; ResponsivenessResult.check relies on probe 1 to split blocks.
    status = new CheckStatus();
    status.lastProbed = now;
    status.lastCanceled = now;
    status.timesShouldBeUpdated = false;
    perThreadStatus.put(id, status);
  }

  /**
   * Sampler scheduled every 50 ms. For each thread with a live indicator it flags the status for
   * refresh, and when the thread has used at least 300 ms of CPU since its last cancellation check
   * and at least 100 ms since its last probe, it records a probe with a stack sample of up to 100
   * frames. Example: lastCanceled 1000, lastProbed 1250, now 1380 gives delay 380 and interval
   * 130, so a probe is taken.
   */
  private static Runnable createCheckRunnable(
    ConcurrentMap<Long, CheckStatus> perThreadStatus, ThreadMXBean bean,
    ResponsivenessResult result
  ) {
    return () -> {
      nextThread:
      for (Map.Entry<Long, CheckStatus> each : perThreadStatus.entrySet()) {
        long id = each.getKey();
        CheckStatus status = each.getValue();

        long now = bean.getThreadUserTime(id) / 1000000;
        long delay = now - status.lastCanceled;
        long probeInterval = now - status.lastProbed;
        // Set before the threshold test, so the owning thread's next check refreshes its baseline
        // even when no probe is taken.
        status.timesShouldBeUpdated = true;

        if (delay < 300 || probeInterval < 100) continue;
        status.lastProbed = now;
        status.probes.incrementAndGet();

        ThreadInfo info = bean.getThreadInfo(id, 100);
        for (StackTraceElement eachFrame : info.getStackTrace()) {
          // A thread currently running a scheduled task has its stack printed but is not recorded
          // as blocked.
          if (eachFrame.toString().contains("SchedulingWrapper$MyScheduledFutureTask")) {
            StringBuilder builder = new StringBuilder();
            printStackTrace(info, builder);
            System.out.println("Skipping scheduled task stack:\n" + builder);
            continue nextThread;
          }
        }

        // blockingInfos is a plain MultiMap shared with other sampler runs and with check, so
        // writes hold its lock.
        synchronized (result.blockingInfos) {
          System.out.println("Thread: " + id + " probe " + status.probes + " in " + probeInterval + " total delay " + delay);
          result.blockingInfos.putValue(id, new ResponsivenessResult.DelayInfo(status.probes.get(), now - status.lastCanceled, info));
        }
      }
    };
  }

  /**
   * Pairs an indicator factory with the result it fills. All indicators from one factory share the
   * per-thread status map and one sampler, which is scheduled when the first indicator starts and
   * cancelled, after which it runs one last pass, when the last one stops.
   */
  private static Pair<Supplier<@NotNull ProgressIndicator>, ResponsivenessResult> createResponsivenessChecker() {
    ResponsivenessResult result = new ResponsivenessResult();
    ThreadMXBean bean = ManagementFactory.getThreadMXBean();
    ConcurrentMap<Long, CheckStatus> perThreadStatus = new ConcurrentHashMap<>();
    Runnable checkRunnable = createCheckRunnable(perThreadStatus, bean, result);


    Supplier<@NotNull ProgressIndicator> producer = new Supplier<>() {
      private final Object myLock = new Object();
      // Indicators started and not yet stopped, guarded by myLock; going from 0 to 1 schedules the
      // sampler and going from 1 to 0 cancels it.
      private int myStartedIndicators = 0;
      private ScheduledFuture<?> checkCanceledFuture;

      @Override
      public @NotNull ProgressIndicator get() {
        return new CidrRegressionProgressIndicatorBase() {
          @Override
          public void cancel() {}

          @Override
          public void start() {
            super.start();
            updateCheckStatus(true, perThreadStatus, bean, result);
            synchronized (myLock) {
              if (myStartedIndicators++ == 0) {
                checkCanceledFuture = JobScheduler.getScheduler().scheduleWithFixedDelay(checkRunnable, 50, 50, TimeUnit.MILLISECONDS);
              }
            }
          }

          @Override
          public void stop() {
            super.stop();
            updateCheckStatus(false, perThreadStatus, bean, result);
            synchronized (myLock) {
              if (--myStartedIndicators == 0) {
                checkCanceledFuture.cancel(false);
                // A final synchronous pass catches threads still over the threshold at the moment
                // the last indicator stops.
                checkRunnable.run();
              }
            }
            // Removed after the final pass so a stopped thread is no longer sampled.
            perThreadStatus.remove(Thread.currentThread().getId());
          }

          @Override
          public boolean isCanceled() {
            updateCheckStatus(false, perThreadStatus, bean, result);
            return super.isCanceled();
          }
        };
      }
    };
    return Pair.create(producer, result);
  }

  /**
   * On the event thread, opens the project, then times opening the file in a text editor,
   * committing documents and running highlighting on it. The editor is disposed, the file closed
   * and a fileClosed event published in finally, even when highlighting fails. The chart gets "
   * After Reopening" for that chain, and the series is the display name plus the file name.
   */
  public void testHighlightingFile(@NotNull String fileToHighlight) throws Exception {
    String title = "Highlighting";
    EdtTestUtil.runInEdtAndWait(() -> {
      runWithProgress("Opening project...", () -> {
        prepareProject();
      });

      runWithProgress("Highlighting file...", () -> {
        VirtualFile file = FileUtil.isAbsolute(fileToHighlight) ?
                           LocalFileSystem.getInstance().findFileByPath(fileToHighlight) :
                           myProjectFixture.findProjectSubFile(fileToHighlight);
        Assert.assertNotNull("file not found: " + fileToHighlight, file);

        CurveOnChart curveOnChart = CidrRegressionFixtureBase.curveOnChart(title +
                                                                           (getRegressionInfo().value() == CidrRegressionTest.Chain.AFTER_REOPENING ? " After Reopening" : ""),
                                                                           myProjectDisplayName + "/" + file.getName());

        testPerformance(curveOnChart, () -> {
          FileEditorManager fileEditorManager = FileEditorManager.getInstance(getProject());
          Editor editor = fileEditorManager.openTextEditor(new OpenFileDescriptor(getProject(), file, 0), false);
          PsiDocumentManager.getInstance(getProject()).commitAllDocuments();
          PsiFile psiFile = PsiDocumentManager.getInstance(getProject()).getPsiFile(editor.getDocument());

          TextEditor textEditor = TextEditorProvider.getInstance().getTextEditor(editor);
          try {
            CodeInsightTestFixtureImpl.instantiateAndRun(psiFile, editor, new int[0], false);
          }
          finally {
            TextEditorProvider.getInstance().disposeEditor(textEditor);
            fileEditorManager.closeFile(file);
            getProject().getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
              .fileClosed(fileEditorManager, file);
          }
        });
      });
    });
  }

  /**
   * Per-thread timing state in milliseconds of user CPU time, written by the owning thread and
   * read and written by the sampler, hence the volatile fields.
   */
  private static class CheckStatus {
    volatile long lastCanceled;
    volatile long lastProbed;
    /**
     * Probes taken since the last cancellation check; each new status starts at 0.
     */
    final AtomicInteger probes = new AtomicInteger();
    volatile boolean timesShouldBeUpdated;
  }

  /**
   * Collects, for one checker, the longest measured gap between cancellation checks and the
   * sampler's records of blocked threads.
   */
  private static class ResponsivenessResult {
    private static class DelayInfo {
      final int probe;
      final long delay;
      final ThreadInfo threadInfo;

      DelayInfo(int probe, long delay, ThreadInfo threadInfo) {
        this.probe = probe;
        this.delay = delay;
        this.threadInfo = threadInfo;
      }
    }

    final MultiMap<Long, DelayInfo> blockingInfos = new MultiMap<>();
    /**
     * Starts at -1 so check can tell whether any gap was ever measured; a real delay is never
     * negative.
     */
    final AtomicLong maxDelay = new AtomicLong(-1);

    /**
     * Logs the maximum delay to the chart, then fails if any probe was recorded. Probes of one
     * thread are grouped into blocks: a probe numbered 1 starts a new block, and a block's length
     * is the delay of its last probe. Example: probes 1 (320 ms), 2 (450 ms), 1 (310 ms) give two
     * blocks of 450 ms and 310 ms.
     */
    public void check(CidrRegressionFixture fixture, String chartName) {
      // Fails when no indicator ever made a cancellation check after starting, since only those
      // calls update maxDelay.
      Assert.assertTrue("checkCanceled or checkExpire was not called", maxDelay.get() >= 0);
      fixture.logTeamcityMessages(Pair.create(fixture.curveOnChart(chartName).toString(), maxDelay));

      if (!blockingInfos.isEmpty()) {
        StringBuilder allDelays = new StringBuilder();
        StringBuilder probes = new StringBuilder("Probes:\n");

        // One-element arrays let the lambda below update these counters, which would otherwise
        // have to be effectively final.
        final long[] numberOfDelays = {0};
        for (Long key : blockingInfos.keySet()) {
          final long[] currentDelay = {0};
          Runnable registerCurrentDelay = () -> {
            if (currentDelay[0] != 0) {
              allDelays.append("Block ").append(++numberOfDelays[0]).append(": ").append(currentDelay[0]).append("ms.\n");
            }
          };

          probes.append("\n").append("Thread ").append(key).append(":\n");

          for (DelayInfo each : blockingInfos.get(key)) {
            if (each.probe == 1) {
              registerCurrentDelay.run();
            }
            currentDelay[0] = each.delay;
            probes.append("Probe ").append(each.probe).append(". Blocked for ").append(each.delay).append(" ms.\n");
            printStackTrace(each.threadInfo, probes);
          }
          registerCurrentDelay.run();
        }

        String message = numberOfDelays[0] + " blocks found across " + blockingInfos.size() + " threads. Longest block: " + maxDelay +
                         "ms.\n" + allDelays + "\n" + probes;
        Assert.fail(message);
      }
    }

    /**
     * Lock-free running maximum; concurrent updates from several indicator threads keep the
     * largest value.
     */
    public void updateMaxDelay(long value) {
      maxDelay.updateAndGet(operand -> Math.max(operand, value));
    }
  }

  private static void printStackTrace(ThreadInfo info, StringBuilder builder) {
    for (StackTraceElement eachFrame : info.getStackTrace()) {
      builder.append("  at ").append(eachFrame.toString()).append("\n");
    }
  }

  /**
   * Opens the project, times an inspection pass exported to a temp directory, and converts the XML
   * to per-category text. In correctness mode it then compares with the expected results and
   * publishes the output. A timing failure is held back until the comparison ends: a mismatch is
   * thrown first, with the timing failure printed, and otherwise the timing failure is thrown
   * afterwards. The temp directory is deleted in every case.
   */
  public void testInspections(@Nullable Runnable beforeRunRunnable) throws Exception {
    // Read in the outer finally; stays null until the temp directory exists, so nothing is deleted
    // if preparation fails.
    Path[] output = new Path[]{null};

    try {
      runWithProgress("Opening project...", () -> {
        prepareProject();
      });

      output[0] = myTestDataFixture.createTempIODir().toPath();
      Assert.assertTrue("can't create results dir: " + output[0], FileUtil.createDirectory(output[0].toFile()));
      AssertionFailedError performanceAssertion = null;
      CurveOnChart curveOnChart =
        curveOnChart(getRegressionInfo().value() == CidrRegressionTest.Chain.AFTER_REOPENING ? "Inspections After Reopening" : "Inspections");
      try {
        runInspections(output[0], r -> {
          // Runs before timing starts, so its cost stays outside the measurement.
          if (beforeRunRunnable != null) {
            beforeRunRunnable.run();
          }
          testPerformance(curveOnChart, () -> {
            runWithProgress(InspectionsBundle.message("inspection.display.name"), r);
          });
        });
      }
      catch (AssertionFailedError e) {
        performanceAssertion = e;
      }

      convertInspectionsResults(output[0]);

      try {
        if (!isPerformanceTest) {
          compareInspectionsResults(output[0], performanceAssertion);
        }
      }
      catch (AssertionFailedError e) {
        if (performanceAssertion != null) {
          performanceAssertion.printStackTrace();
        }
        throw e;
      }
      finally {
        if (!isPerformanceTest) {
          // In finally, so the produced results are published whether or not the comparison
          // passed.
          publish(output[0].toFile(), generateResultName(curveOnChart));
        }
      }

      if (performanceAssertion != null) {
        throw performanceAssertion;
      }
    }
    finally {
      if (output[0] != null) {
        FileUtil.delete(output[0]);
      }
    }
  }

  /**
   * Module cache building is off only while the project is prepared, and disposing the disposable
   * ends that. The cache is then reset, told to reload only for the AFTER_REOPENING chain, and the
   * module map rebuild is timed; the reload setting is cleared with null afterwards, even on
   * failure.
   */
  public void testBuildingModuleMaps() throws Exception {
    Disposable disposable = Disposer.newDisposable();
    try {
      ModuleMapCache.disableModuleCacheBuilding(disposable);
      runWithProgress("Opening project...", this::prepareProject);
    }
    finally {
      Disposer.dispose(disposable);
    }

    CurveOnChart curveOnChart =
      curveOnChart(getRegressionInfo().value() == CidrRegressionTest.Chain.AFTER_REOPENING ? "Module Maps Building After Reopening" : "Module Maps Building");

    try {
      ModuleMapCache.setShouldReloadCache(getRegressionInfo().value() == CidrRegressionTest.Chain.AFTER_REOPENING);
      ModuleMapCache.getInstance(getProject()).reset();
      runWithProgress("Building module maps...", () -> {
        testPerformance(curveOnChart, () -> OCModuleMapBuildingActivity.rebuildModuleMaps(getProject()));
      });
    }
    finally {
      ModuleMapCache.setShouldReloadCache(null);
    }
  }

  /**
   * Convenience form that always asks for a forced full GC and memory measurement; both apply only
   * in performance mode.
   */
  public double testPerformance(CurveOnChart curveOnChart, final ThrowableRunnable<? extends Exception> runnable) throws Exception {
    return testPerformance(true, curveOnChart, runnable);
  }

  /**
   * Sets the global INIT_INSPECTIONS flag for the run and restores the previous value in finally.
   * Builds a fresh profile whose tools are filtered by isToolEnabled, initializes the context's
   * tools, then hands the inspection runnable to runner on a pooled thread and blocks until it
   * ends. The runner decides how the run is wrapped (timing, progress, indicator); with output
   * null nothing is exported.
   */
  private <T extends Exception> void runInspections(
    @Nullable Path output,
    @NotNull ThrowableConsumer<ThrowableRunnable<T>, T> runner
  ) throws Exception {
    boolean previousInitInspections = InspectionProfileImpl.INIT_INSPECTIONS;
    InspectionProfileImpl.INIT_INSPECTIONS = true;
    try {
      InspectionManagerEx im = (InspectionManagerEx)InspectionManager.getInstance(getProject());
      GlobalInspectionContextImpl context = im.createNewGlobalContext();
      InspectionProfileImpl profile = new InspectionProfileImpl("Foo");

      for (InspectionToolWrapper<?, ?> entry : profile.getInspectionTools(null)) {
        String shortName = entry.getShortName();
        profile.setToolEnabled(shortName, isToolEnabled(entry.getTool(), shortName), getProject());
      }
      context.setExternalProfile(profile);

      context.initializeTools(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        try {
          runner.consume(() -> {
            // The scope covers only explicitly specified project source files, computed in a
            // blocking read action from the pooled thread.
            AnalysisScope scope = new AnalysisScope(getProject(), ReadAction.computeBlocking(() -> OCSearchScope.getExplicitlySpecifiedProjectSourceFiles(getProject())));
            boolean onlyGlobal = false;
            if (output == null) {
              context.performInspectionsWithProgress(scope, onlyGlobal, false);
            }
            else {
              context.performInspectionsWithProgressAndExportResults(scope, onlyGlobal, false, output, new ArrayList<>());
            }
          });
        }
        catch (Throwable e) {
          // Wrapped so the failure surfaces from get() as an ExecutionException on the calling
          // thread.
          throw new RuntimeException(e);
        }
      }).get();
    }
    catch (Exception e) {
      // let pending pooled work finish before propagating the failure
      ForkJoinPool pool = ForkJoinPool.commonPool();
      // Pending IDE events are dispatched on each turn so pooled tasks waiting on them can finish;
      // the loop ends only once the common pool is idle.
      while (pool.getQueuedTaskCount() > 0 || pool.getRunningThreadCount() > 0) {
        PlatformTestUtil.dispatchAllEventsInIdeEventQueue();
      }
      throw e;
    }
    finally {
      InspectionProfileImpl.INIT_INSPECTIONS = previousInitInspections;
    }
  }

  /**
   * The disabled set wins over everything, the performance-only set applies only outside
   * performance mode, and any other tool is enabled.
   */
  private boolean isToolEnabled(InspectionProfileEntry tool, @NotNull String shortName) {
    if (DISABLED_INSPECTIONS.contains(shortName)) {
      return false;
    }

    if (!isPerformanceTest && PERF_ONLY_INSPECTIONS.contains(shortName)) {
      return false;
    }

    return true;
  }

  private void compareInspectionsResults(@NotNull Path produced, @Nullable AssertionFailedError performanceAssertion) throws Exception {
    compareInspectionsResults(getExpectedInspectionsResultsDir(), produced, performanceAssertion);
  }

  static class XmlProblemInfo {
    private final String myFile;
    private final String myLine;
    private final String mySeverity;
    private final String myDescription;

    XmlProblemInfo(@NotNull Element element) {
      myFile = StringUtil.trimStart(StringUtil.trimStart(element.getChildText("file"), "file://"), "$PROJECT_DIR$/");
      myLine = element.getChildText("line");
      Element problemClass = element.getChild("problem_class");
      mySeverity = problemClass != null ? problemClass.getAttributeValue("severity") : null;
      myDescription = element.getChildText("description");
    }

    public String getLine() {
      return myLine;
    }

    public String getFile() {
      return myFile;
    }

    public String getSeverity() {
      return mySeverity;
    }

    public String getDescription() {
      return myDescription;
    }

    /**
     * Problems in files that are neither header nor source files are dropped during conversion.
     */
    private boolean isIgnored() {
      return !OCFileTypeHelpers.isHeaderFile(getFile()) && !OCFileTypeHelpers.isSourceFile(getFile());
    }
  }

  /**
   * Loads each XML report in dir, except ProjectFingerprint, into a category named after the file,
   * deletes the XML, then writes one sorted file category.txt for each non-empty category. Reports
   * whose name starts with FakeIssue are merged into ClangAnalyzer. Sorting by file, numeric line,
   * severity and description makes the output independent of report order.
   */
  private static void convertInspectionsResults(@NotNull Path dir) {
    Assert.assertTrue("dir not found: " + dir, Files.exists(dir));

    File[] files = dir.toFile().listFiles();
    Assert.assertNotNull("no files in " + dir, files);

    Comparator<XmlProblemInfo> comparator = Comparator
      .comparing(XmlProblemInfo::getFile)
      .thenComparingInt(o -> StringUtil.parseInt(o.getLine(), 0))
      .thenComparing(XmlProblemInfo::getSeverity)
      .thenComparing(XmlProblemInfo::getDescription);

    // LinkedHashMap keeps categories in the order their files were listed; each category is
    // written to its own file.
    Map<String, ArrayList<XmlProblemInfo>> categoriesWithInfos = new LinkedHashMap<>();
    for (File eachFile : files) {
      if (!eachFile.isDirectory() &&
          StringUtil.endsWithIgnoreCase(eachFile.getName(), ".xml") &&
          !FileUtil.getNameWithoutExtension(eachFile).equals("ProjectFingerprint")) {
        String category = FileUtilRt.getNameWithoutExtension(eachFile.getName());
        if (category.startsWith("FakeIssue")) {
          category = "ClangAnalyzer";
        }
        if (!categoriesWithInfos.containsKey(category)) {
          categoriesWithInfos.put(category, new ArrayList<>());
        }
        ArrayList<XmlProblemInfo> infos = categoriesWithInfos.get(category);
        try {
          for (Element eachChild : JDOMUtil.load(eachFile.toPath()).getChildren()) {
            XmlProblemInfo problemInfo = new XmlProblemInfo(eachChild);
            if (!problemInfo.isIgnored()) {
              infos.add(problemInfo);
            }
          }
        }
        catch (Exception e) {
          throw new RuntimeException("can't read " + eachFile, e);
        }

        FileUtil.delete(eachFile);
      }

    }

    for (Map.Entry<String, ArrayList<XmlProblemInfo>> eachCategory : categoriesWithInfos.entrySet()) {

      ArrayList<XmlProblemInfo> infos = eachCategory.getValue();
      if (!infos.isEmpty()) {
        infos.sort(comparator);
        List<String> strings = new ArrayList<>();
        for (XmlProblemInfo each : infos) {
          // Newlines in descriptions become spaces so each problem stays on exactly one line,
          // which loadProblems reads back line by line.
          strings.add(each.getFile() + ":" + each.getLine() + ": " + each.getSeverity() + ": " + each.getDescription().replace('\n', ' '));
        }

        Path result = dir.resolve(eachCategory.getKey() + ".txt");
        PathKt.write(result, StringUtil.join(strings, "\n"));
      }
    }
  }

  /**
   * removeAll only builds the missing and extra problems shown by category in the message;
   * assertOrderedEquals then requires the same problems, duplicates included, in the same order.
   * That order comes from loadProblems, which reads files in name order.
   */
  private static void compareInspectionsResults(
    File expected, @NotNull Path produced, AssertionFailedError performanceAssertion) throws IOException {

    List<StringProblemInfo> reportedProblems = loadProblems(produced.toFile());
    List<StringProblemInfo> expectedProblems = loadProblems(expected);
    List<StringProblemInfo> unreportedProblems = new ArrayList<>(expectedProblems);
    List<StringProblemInfo> unexpectedProblems = new ArrayList<>(reportedProblems);
    unreportedProblems.removeAll(reportedProblems);
    unexpectedProblems.removeAll(expectedProblems);

    // The ordered comparison runs whenever problems are expected or some are unexpected.
    if (!expectedProblems.isEmpty() || !unexpectedProblems.isEmpty()) {
      StringBuilder message = new StringBuilder();
      message.append("Expected problems: ").append(expectedProblems.size()).append("\n");
      message.append("Reported problems: ").append(reportedProblems.size()).append("\n");
      calcCategories("Unreported problems: ", unreportedProblems, message);
      calcCategories("Unexpected problems: ", unexpectedProblems, message);
      if (performanceAssertion != null) {
        message.append("\n\n").append(performanceAssertion);
      }
      UsefulTestCase.assertOrderedEquals(message.toString(), reportedProblems, expectedProblems);
    }
  }

  /**
   * Appends the title with the total, then one indented count per category in first-seen order;
   * e.g. problems in categories A, B, A give "A: 2" then "B: 1".
   */
  private static void calcCategories(String title, List<StringProblemInfo> problemsList, StringBuilder message) {
    message.append(title).append(problemsList.size()).append("\n");

    Map<String, Integer> categories = new LinkedHashMap<>();
    for (StringProblemInfo each : problemsList) {
      String category = each.getCategory();
      if (categories.containsKey(category)) {
        categories.put(category, categories.get(category) + 1);
      }
      else {
        categories.put(category, 1);
      }
    }
    for (String each : categories.keySet()) {
      message.append("  ").append(each).append(": ").append(categories.get(each)).append("\n");
    }
  }

  /**
   * Accepts a directory or a zip; when the directory is missing, the same path with ".zip"
   * appended is tried. A zip is extracted to a temp directory that is deleted in finally. Each
   * .txt file is a category named after the file, one problem per line, and files are read in name
   * order so the result order is deterministic.
   */
  @SuppressWarnings("IOResourceOpenedButNotSafelyClosed")
  private static List<StringProblemInfo> loadProblems(@NotNull File problemsDir) throws IOException {
    if (!problemsDir.exists()) {
      File zip = new File(problemsDir.getPath() + ".zip");
      if (zip.exists()) {
        problemsDir = zip;
      }
    }

    Assert.assertTrue("dir not found: " + problemsDir, problemsDir.exists());
    boolean delete = false;
    if (StringUtil.endsWithIgnoreCase(problemsDir.getName(), ".zip")) {
      File tempDir = FileUtil.createTempDirectory(problemsDir.getName(), null, true);
      ZipUtil.extract(problemsDir, tempDir, null);
      problemsDir = tempDir;
      delete = true;
    }

    List<StringProblemInfo> result = new ArrayList<>();
    try {
      File[] files = problemsDir.listFiles();
      Assert.assertNotNull("no files in " + problemsDir, files);
      Arrays.sort(files, (o1, o2) -> Comparing.compare(o1.getName(), o2.getName()));

      for (File eachFile : files) {
        if (!eachFile.isDirectory() && StringUtil.endsWithIgnoreCase(eachFile.getName(), ".txt")) {
          List<String> strings = FileUtil.loadLines(eachFile, "UTF-8");
          result.addAll(ContainerUtil.map(strings, eachLine->new StringProblemInfo(FileUtilRt.getNameWithoutExtension(eachFile.getName()), eachLine)));
        }
      }
    }
    finally {
      if (delete) {
        FileUtil.delete(problemsDir);
      }
    }
    return result;
  }

  /**
   * One result line; equality and hash use both category and text, which removeAll and
   * assertOrderedEquals depend on.
   */
  static class StringProblemInfo {
    @NotNull
    final String myCategory;
    @NotNull
    final String myText;

    StringProblemInfo(@NotNull String category, @NotNull String text) {
      myCategory = category;
      myText = text;
    }

    public @NotNull String getCategory() {
      return myCategory;
    }

    @Override
    public String toString() {
      return myCategory + " | " + myText;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      StringProblemInfo info = (StringProblemInfo)o;

      if (!myText.equals(info.myText)) return false;
      if (!myCategory.equals(info.myCategory)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = myText.hashCode();
      result = 31 * result + myCategory.hashCode();
      return result;
    }
  }
  
  /**
   * Runs process synchronously under a printing indicator; any throwable is captured and rethrown
   * on the caller's thread after runProcess returns.
   */
  public static <T extends Throwable> void runWithProgress(String title, ThrowableRunnable<T> process) throws T {
    ProgressIndicator progress = new MyDaemonProgressIndicator(title);
    Ref<T> failure = new Ref<>();
    ProgressManager.getInstance().runProcess(()->{
      try{
        process.run();
      } 
      catch (Throwable t){
        failure.set((T)t);
      }
    }, progress);
    if (!failure.isNull()){
      throw failure.get();
    }
  }

  /**
   * Shared base for this file's indicators; setDelayInMillis does nothing, so delay settings have
   * no effect.
   */
  private static abstract class CidrRegressionProgressIndicatorBase extends AbstractProgressIndicatorExBase implements StandardProgressIndicator, ProgressIndicatorWithDelayedPresentation {
    @Override
    public void setDelayInMillis(int delayInMillis) {
    }
  }
  /**
   * Prints a status line to standard output when a text or fraction change alters it, with whole
   * seconds elapsed since the indicator was created.
   */
  private static class MyDaemonProgressIndicator extends CidrRegressionProgressIndicatorBase {
    private String myLastStatus = "";
    private final long myStartTime = System.currentTimeMillis();
    private final String myTitle;

    private MyDaemonProgressIndicator(String title) {
      myTitle = title;
    }

    @Override
    public void setFraction(double fraction) {
      super.setFraction(fraction);
      update();
    }

    @Override
    public void setText(String text) {
      super.setText(text);
      update();
    }

    private void update() {
      String status;
      if (isIndeterminate()) {
        status = myTitle + " " + getText();
      }
      else {
        // The percentage is truncated: a fraction of 0.456 prints as 45 %.
        int percent = (int)(getFraction()*100);
        status = myTitle + " " + getText() + " " + percent + " %";
      }
      // Repeated statuses are suppressed, so fraction updates that truncate to the same percent
      // print only once.
      if(!status.equals(myLastStatus)) {
        System.out.format("%s (elapsed %ds)\n", status, (System.currentTimeMillis() - myStartTime) / 1000);
        myLastStatus = status;
      }
    }
  }
}
