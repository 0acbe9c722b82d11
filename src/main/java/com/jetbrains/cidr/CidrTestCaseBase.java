/*
 * Serves as a base for tests that run on a shared test application. The first call to
 * initTestFramework starts the platform and registers a shutdown hook. Each test's setUp checks
 * free disk space, then builds fixtures in a fixed order (test data, project, execution,
 * debugging, code insight) through overridable factory methods that can return null to skip a
 * fixture. tearDown releases them in reverse order, and static helpers let code on the event
 * dispatch thread wait for a future or a background task while still pumping queued UI events.
 */
package com.jetbrains.cidr;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.ShutDownTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.impl.VfsRootAccess;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.DebugUtil;
import com.intellij.testFramework.PlatformTestUtil;
import com.intellij.testFramework.RunAll;
import com.intellij.testFramework.TestApplicationManager;
import com.intellij.testFramework.TestLoggerFactory;
import com.intellij.testFramework.UsefulTestCase;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresEdt;
import com.intellij.util.ui.EDT;
import com.intellij.util.ui.UIUtil;
import com.intellij.workspaceModel.ide.impl.WorkspaceModelCacheImpl;
import com.jetbrains.cidr.execution.CidrExecutionFixture;

import java.lang.annotation.Annotation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.assertj.core.api.Assertions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CidrTestCaseBase<PROJECT_FIXTURE extends CidrProjectFixture<?>,
                                       EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
                                       DEBUGGING_FIXTURE extends CidrDebuggingFixtureMarker,
                                       CODE_INSIGHT_FIXTURE extends CidrCodeInsightFixtureMarker>
  extends UsefulTestCase
  implements CidrProjectDependentFixtureBase {

  @NotNull
  @Override
  protected Duration getCoroutineTimeout() {
    return Duration.ofMinutes(10);
  }

  @Override
  protected boolean runFromCoroutine() {
    return true;
  }

  /**
   * Shared by all instances of this class in the loader and set to true before initPlatform runs,
   * so later calls skip initialization even when this attempt throws.
   */
  private static volatile boolean platformInitialized = false;

  /**
   * Roots already granted VFS access through registerAllowedRoots, kept so a root is not granted
   * twice; entries leave the list when the disposable that added them is disposed.
   */
  @NotNull
  private final List<String> myAllAllowedRoots = new ArrayList<>();

  protected CidrTestDataFixture myTestDataFixture;
  protected PROJECT_FIXTURE myProjectFixture;
  protected EXECUTION_FIXTURE myExecutionFixture;
  protected DEBUGGING_FIXTURE myDebuggingFixture;
  protected CODE_INSIGHT_FIXTURE myCodeInsightFixture;
  protected CidrProjectFixtureCustomizer myProjectFixtureCustomizer;

  /**
   * Consulted by setUpFixtures only when an execution fixture exists; returning null leaves
   * debugging without a fixture.
   */
  @Nullable
  protected DEBUGGING_FIXTURE createDebuggingFixture() {
    return null;
  }

  @RequiresEdt
  protected static void waitForTaskAndDispatchEvents(@NotNull ThrowableRunnable<Throwable> task) throws ExecutionException, InterruptedException {
    ThreadingAssertions.assertEventDispatchThread();
    try {
      // Integer.MAX_VALUE seconds acts as an effectively unbounded limit, so the TimeoutException
      // declared by the timed overload is not expected and is swallowed.
      waitForTaskAndDispatchEvents(task, Integer.MAX_VALUE, TimeUnit.SECONDS);
    }
    catch (TimeoutException ignored) {
    }
  }

  @RequiresEdt
  protected static void waitForTaskAndDispatchEvents(@NotNull ThrowableRunnable<Throwable> task, 
                                                     long timeout, 
                                                     @NotNull TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
    ThreadingAssertions.assertEventDispatchThread();
    CompletableFuture<Object> taskCompletedFuture = new CompletableFuture<>();
    // The task runs on a pooled thread while this EDT thread polls the future and dispatches
    // events, so work the task posts to the EDT keeps being processed during the wait.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        task.run();
      }
      catch (Throwable thr) {
        // A failure completes the future exceptionally, and the waiter's Future.get then rethrows
        // it wrapped in ExecutionException.
        taskCompletedFuture.completeExceptionally(thr);
        return;
      }
      finally {
        // no effect if the future was already completed exceptionally
        taskCompletedFuture.complete(true);
      }
    });
    waitAndDispatchEvents(taskCompletedFuture, timeout, unit);
  }

  @RequiresEdt
  public static void waitAndDispatchEvents(@NotNull Future<?> future) throws ExecutionException, InterruptedException {
    ThreadingAssertions.assertEventDispatchThread();
    try {
      waitAndDispatchEvents(future, Integer.MAX_VALUE, TimeUnit.SECONDS);
    }
    catch (TimeoutException ignored) {
    }
  }

  /**
   * Installs the test logger factory on every call but starts the platform only on the first; an
   * initialization failure ends the JVM through platformInitializationFailed.
   */
  public void initTestFramework() {
    Logger.setFactory(TestLoggerFactory.class);
    if (!platformInitialized) {
      platformInitialized = true;
      try {
        initPlatform();
      }
      catch (Throwable e) {
        platformInitializationFailed(e);
      }
    }
  }

  /**
   * Runs from the shutdown hook registered in initPlatform: static state of the project fixture is
   * cleared first, then the application is disposed on the EDT via invokeAndWait.
   */
  protected void onShutdownPlatform(@NotNull TestApplicationManager app) {
    CidrProjectFixture.cleanupStatics();
    ApplicationManager.getApplication().invokeAndWait(() -> app.dispose());
  }

  protected void initPlatform() {
    TestApplicationManager app = TestApplicationManager.getInstance();
    // The hook captures this instance and app, so the onShutdownPlatform of the class that first
    // initialized the platform decides shutdown; exceptions are printed and logged rather than
    // escaping the hook.
    ShutDownTracker.getInstance().registerShutdownTask(() -> {
      try {
        onShutdownPlatform(app);
      }
      catch (Exception e) {
        e.printStackTrace();
        CidrLog.LOG.error(e);
      }
    });
    initApplication();
  }

  protected void platformInitializationFailed(@NotNull Throwable e) {
    System.err.println("Application initialization issue, exiting.");
    e.printStackTrace();
    try {
      // Logging sits inside try so that System.exit(1) in finally still runs even if the logger
      // itself throws.
      Logger.getInstance("#" + CidrTestCaseBase.class.getPackage().getName()).error("Application initialization issue, exiting.", e);
    }
    finally {
      System.exit(1);
    }
  }

  protected void initApplication() {
  }

  @Override
  protected void runTestRunnable(@NotNull ThrowableRunnable<Throwable> testRunnable) throws Throwable {
    // When a subclass opts in, the entire test body runs inside one write action held until the
    // runnable returns.
    if (shouldRunInWriteAction()) {
      WriteAction.runAndWait(testRunnable);
    }
    else {
      super.runTestRunnable(testRunnable);
    }
  }

  protected boolean shouldRunInWriteAction() {
    return false;
  }

  protected void beforeCidrSetUp() throws Exception {
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Runs after the platform setUp but before the disk-space check and fixture creation, so
    // subclasses can prepare state the fixtures will read.
    beforeCidrSetUp();
    WorkspaceModelCacheImpl.forceEnableCaching(getTestRootDisposable());

    final Path currentDir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
    final Path tmpDir = Paths.get(System.getProperty("java.io.tmpdir")).toAbsolutePath();
    final long freeSpaceBytesInCurrentDir = Files.getFileStore(currentDir).getUsableSpace();
    final long freeSpaceBytesInTmp = Files.getFileStore(tmpDir).getUsableSpace();
    final long minimumFreeSpaceMegabytes = 700;
    // 700 MB is 700 * 1024 * 1024 = 734,003,200 bytes; the working directory and the temp
    // directory must each have at least this much usable space, or setUp fails before any fixture
    // is built.
    final long minimumFreeSpaceBytes = minimumFreeSpaceMegabytes * 1024 * 1024;

    //@formatter:off
    String errorMessage = "Not enough free space in %s to run a test (less than %d MB), %d B";
    Assertions.assertThat(freeSpaceBytesInCurrentDir).withFailMessage(
      String.format(errorMessage, currentDir, minimumFreeSpaceMegabytes, freeSpaceBytesInCurrentDir)
    ).isGreaterThanOrEqualTo(minimumFreeSpaceBytes);

    Assertions.assertThat(freeSpaceBytesInTmp).withFailMessage(
      String.format(errorMessage, tmpDir, minimumFreeSpaceMegabytes, freeSpaceBytesInTmp)
    ).isGreaterThanOrEqualTo(minimumFreeSpaceBytes);
    //@formatter:on

    opaqueSetAllowedModules();

    setUpFixtures();
  }

  protected void opaqueSetAllowedModules() {
  }

  /**
   * Grants VFS access only to roots not already recorded, and ties that access to the given
   * disposable; on disposal the entries this call added are removed from myAllAllowedRoots so a
   * later call can grant them again.
   */
  public void registerAllowedRoots(@NotNull List<String> roots, @NotNull Disposable disposable) {
    var newRoots = new ArrayList<>(roots);
    // Example: with myAllAllowedRoots = [/a] and roots = [/a, /b], only /b is granted and
    // recorded, and only /b is removed on dispose.
    newRoots.removeAll(myAllAllowedRoots);
    VfsRootAccess.allowRootAccess(disposable, ArrayUtilRt.toStringArray(newRoots));
    myAllAllowedRoots.addAll(newRoots);
    Disposer.register(disposable, new Disposable() {
      @Override
      public void dispose() {
        myAllAllowedRoots.removeAll(newRoots);
      }
    });
  }

  /**
   * Order matters: the customizer and configureProjectFixture are applied before the project
   * fixture's setUp, and allowed roots are collected only after it. When createProjectFixture
   * returns null, only the test data fixture is created and every later fixture field stays null.
   */
  protected void setUpFixtures() throws Exception {
    myTestDataFixture = createTestDataFixture();
    myProjectFixture = createProjectFixture();
    if (myProjectFixture == null) {
      return;
    }
    myProjectFixtureCustomizer = createProjectFixtureCustomizer(myProjectFixture);
    myProjectFixture.setCustomizer(myProjectFixtureCustomizer);
    configureProjectFixture(myProjectFixture);
    myProjectFixture.setUp(getClass().getName(), getName());
    // Registers this test with the project fixture; tearDown removes it again before the project
    // fixture itself is torn down.
    myProjectFixture.addProjectDependentFixture(this);
    myProjectFixture.setCleanProjectOption(shouldCleanProject());
    final List<String> allowedRoots = new ArrayList<>();
    myProjectFixture.collectAllowedRoots(allowedRoots);
    // Null or empty roots are rejected before registration, so a fixture that reports a blank path
    // fails the test here.
    Assertions.assertThat(allowedRoots).as("allowed vfs roots").doesNotContainNull().doesNotContain("");
    registerAllowedRoots(allowedRoots, getTestRootDisposable());
    myExecutionFixture = createExecutionFixture();
    if (myExecutionFixture != null) {
      myExecutionFixture.setUp();
    }
    // A debugging fixture is created only on top of an execution fixture; without one,
    // createDebuggingFixture is never called.
    if (myExecutionFixture != null) {
      myDebuggingFixture = createDebuggingFixture();
      if (myDebuggingFixture != null) {
        myDebuggingFixture.setUp();
      }
    }
    myCodeInsightFixture = createCodeInsightFixture();
    if (myCodeInsightFixture != null) {
      myCodeInsightFixture.setUp();
    }
  }

  @NotNull 
  protected CidrProjectFixtureCustomizer createProjectFixtureCustomizer(@NotNull CidrProjectFixture<?> projectFixture) {
    return new CidrEmptyProjectFixtureCustomizer();
  }

  @NotNull
  protected CidrTestDataFixture createTestDataFixture() {
    return new CidrTestDataFixture(null);
  }

  /**
   * With this default, setUpFixtures stops after the test data fixture and methods that use
   * myProjectFixture cannot be called.
   */
  @Nullable
  protected PROJECT_FIXTURE createProjectFixture() {
    return null;
  }

  protected void configureProjectFixture(@NotNull PROJECT_FIXTURE projectFixture) {
  }

  @Nullable
  protected EXECUTION_FIXTURE createExecutionFixture() {
    return null;
  }

  @RequiresEdt
  public static void waitAndDispatchEvents(@NotNull Future<?> future, long timeout, @NotNull TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
    ThreadingAssertions.assertEventDispatchThread();
    // Example: a 2-second timeout gives 2,000,000,000 ns; each pass waits up to 50 ms, then
    // dispatches pending IDE events, so roughly 40 slices fit. The limit is checked only between
    // slices, so the real wait can exceed it by one slice plus dispatch time.
    long timeoutNs = unit.toNanos(timeout);
    long startTimeNs = System.nanoTime();
    // poll the future in short slices, pumping the event queue in between
    while (true) {
      if (System.nanoTime() - startTimeNs >= timeoutNs) {
        throw new TimeoutException();
      }
      try {
        // A normal return ends the wait; an ExecutionException from a failed future propagates to
        // the caller unchanged.
        future.get(50, TimeUnit.MILLISECONDS);
        return;
      }
      catch (TimeoutException ex) {
        PlatformTestUtil.dispatchAllInvocationEventsInIdeEventQueue();
      }
    }
  }

  @Nullable
  protected CODE_INSIGHT_FIXTURE createCodeInsightFixture() {
    return null;
  }

  @Override
  protected boolean shouldContainTempFiles() {
    return false;
  }

  protected CidrProjectFixture.CleanProjectOption shouldCleanProject() {
    // Default cleaning option handed to the project fixture in setUpFixtures; subclasses override
    // to change it.
    return CidrProjectFixture.CleanProjectOption.CLEAN_FOR_TESTCASE;
  }

  @Override
  protected void tearDown() throws Exception {
    // RunAll runs every step even if earlier ones throw and then reports the collected failures,
    // so each fixture gets its tearDown. The order reverses setUpFixtures, with super.tearDown
    // last.
    RunAll.runAll(
      () -> {
        if (myCodeInsightFixture != null) {
          myCodeInsightFixture.tearDown();
        }
      },
      () -> {
        if (myDebuggingFixture != null) {
          myDebuggingFixture.tearDown();
        }
      },
      () -> {
        if (myExecutionFixture != null) {
          myExecutionFixture.tearDown();
        }
      },
      () -> {
        if (myProjectFixture != null) {
          myProjectFixture.removeProjectDependentFixture(this);
        }
      },
      () -> {
        if (myProjectFixture != null) {
          myProjectFixture.tearDown();
        }
      },
      () -> {
        if (myTestDataFixture != null) {
          myTestDataFixture.tearDown();
        }
      },
      () -> super.tearDown()
    );
  }

  @NotNull
  public final Project getProject() {
    // Requires a project fixture: if createProjectFixture returned null, myProjectFixture is null
    // and this throws NullPointerException.
    return myProjectFixture.getProject();
  }

  @NotNull
  public final VirtualFile createFile(@NotNull VirtualFile dir, @NotNull String name, @NotNull String content) {
    return myTestDataFixture.createFile(dir, name, content);
  }

  @SuppressWarnings("unused")
  public static void printPsiStructure(@NotNull PsiElement e) {
    System.err.println(psiStructure(e));
  }

  @NotNull
  public static String psiStructure(@NotNull PsiElement e) {
    return DebugUtil.psiToString(e, true);
  }

  public static void waitForSwing() {
    // On the EDT it returns at once, since waiting there would block the thread that must run the
    // queued work.
    if (EDT.isCurrentThreadEdt()) {
      return;
    }
    Semaphore s = new Semaphore();
    s.down();
    // The semaphore is released only when this no-op runs on the EDT, so the caller resumes after
    // events queued before it have been processed; invokeAndWaitIfNeeded then adds one more
    // round-trip.
    ApplicationManager.getApplication().invokeLater(() -> s.up());
    try {
      s.waitForUnsafe();
    }
    catch (InterruptedException e) {
      // Interruption is rethrown unchecked, so callers need no throws clause.
      throw new RuntimeException(e);
    }
    UIUtil.invokeAndWaitIfNeeded((Runnable)() -> {});
  }

  @Nullable
  public final VirtualFile findTestProjectSubFile(@NotNull String relativePath) {
    return myProjectFixture.findProjectSubFile(relativePath);
  }

  @NotNull
  public final VirtualFile getTestProjectRoot() {
    return myProjectFixture.getProjectDir();
  }

  protected void closeAndReopenProject() throws Exception {
    closeAndReopenProject(null);
  }

  protected final void closeAndReopenProject(@Nullable Runnable beforeRestart) throws Exception {
    // The project is saved and closed before the optional callback runs, so the callback acts
    // while the project is closed; the fixture then reopens it.
    myProjectFixture.saveAndCloseProject();
    if (beforeRestart != null) {
      beforeRestart.run();
    }
    myProjectFixture.openProject(true);
  }

  @Nullable
  public static String getProjectPathIfOpenAutomatically(@NotNull Class<?> clazz) {
    CidrTestProject annotation = getProjectPath(clazz);
    // NO_PROJECT yields null here, while getProjectPathForSorting still returns its path.
    return (annotation == null || annotation.project() == CidrTestProjects.NO_PROJECT) ? null : annotation.project().getPath();
  }

  @Nullable
  public static String getProjectPathForSorting(@NotNull Class<?> clazz) {
    CidrTestProject annotation = getProjectPath(clazz);
    return (annotation == null) ? null : annotation.project().getPath();
  }

  @Nullable
  public static CidrTestProject getProjectPath(@NotNull Class<?> clazz) {
    return findAnnotationInClassHierarchy(clazz, CidrTestProject.class);
  }

  @Nullable
  public static <AnnotationClass extends Annotation> AnnotationClass findAnnotationInClassHierarchy(@NotNull Class<?> clazz, @NotNull Class<AnnotationClass> annotationClass) {
    // Walks from clazz up through its superclasses and returns the nearest match; getAnnotation
    // also reports @Inherited annotations, and interfaces are never searched.
    do {
      AnnotationClass annotation = clazz.getAnnotation(annotationClass);
      if (annotation != null) {
        return annotation;
      }
      clazz = clazz.getSuperclass();
    }
    while (clazz != null);
    return null;
  }
}
