/*
 * Base for JUnit 4 debugger backend tests. setUp opens the project from its description, creates
 * the project markup and builds it. setUpFixtures selects the target and build type and creates
 * the shared event filters. A test usually starts the driver through the debugging fixture, loads
 * the inferior for launch, attach or a remote gdbserver, and then starts it. tearDown stops the
 * driver. Assumption helpers skip a test by backend, host OS, architecture or debugger capability,
 * and a timeout failure first tries to fetch threads and frames from the live driver.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.OSProcessUtil;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.TestLoggerFactory;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.ThrowableConsumer;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.concurrency.FutureResult;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.system.OS;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.CidrCodeInsightFixture;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrProjectMarkup;
import com.jetbrains.cidr.CidrTestCase;
import com.jetbrains.cidr.CidrTestDataFixture;
import com.jetbrains.cidr.CidrTestProjectDescription;
import com.jetbrains.cidr.assumptions.ArchitectureAssumption;
import com.jetbrains.cidr.assumptions.SystemAssumption;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.Installer;
import com.jetbrains.cidr.execution.TimeoutAssertionFailedError;
import com.jetbrains.cidr.execution.TrivialInstaller;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DriverEvent;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.EventFilter;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisSettings;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;
import com.jetbrains.cidr.system.HostMachine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assume;
import org.junit.runner.RunWith;
import org.junit.runners.JUnit4;

/**
 * Generic abstract base whose type parameters tie the project, execution and debugging fixtures
 * together; subclasses supply createProjectMarkup and a constructor choosing the backend, target
 * and project description.
 */
@RunWith(JUnit4.class)
public abstract class CidrDebuggerTestCase<PROJECT_FIXTURE extends CidrProjectFixture<?>,
    EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
    DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>,
    PROJECT_MARKUP extends CidrProjectMarkup>
  extends CidrTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE, CidrCodeInsightFixture> {

  /**
   * Passed with myTargetName to initTargetAndConfiguration in setUpFixtures, so every test builds
   * and runs this configuration.
   */
  public static final String DEFAULT_BUILD_TYPE = "Debug";
  /**
   * Host and port that launchRemoteApp hands to gdbserver, which listens there for a single
   * connection because of --once.
   */
  public static final String LOCALHOST_4242 = "localhost:4242";
  /**
   * Group 1 captures the decimal pid from gdbserver output; for example "Detaching from process
   * 57" yields 57, and "Process /x/app created; pid = 1234" yields 1234.
   */
  public static final Pattern GDBSERVER_TARGET_PID_PATTERN = Pattern.compile("(?:Process .* created; pid =|Detaching from process) (\\d+)");
  /**
   * User-data key read from a driver configuration; isExternalLLDB counts an LLDB configuration as
   * external unless this value is exactly Boolean.TRUE, so a missing value also means external.
   */
  public static final Key<Boolean> IS_BUNDLED_LLDB = Key.create("IS_BUNDLED_LLDB");

  /**
   * Mirrors the fixture's driver after startDriver and is reset to null by stopDebugDriver;
   * collectThreadsForInvestigation treats null as having no driver to query.
   */
  protected DebuggerDriver myDriver;
  /**
   * Assigned by loadApp, loadAppForAttach and loadForRemote; startDriverAndLaunch and
   * launchAppAndAttach call start on it afterwards, so one of the load methods must run first.
   */
  protected DebuggerDriver.Inferior myInferior;
  /**
   * Only startDriverAndLaunch sets this, from the value returned by the inferior's start; the
   * attach path leaves it unchanged.
   */
  protected Long myLaunchedInferiorPid = null;

  public DebuggerDriver getDriver() {
    return myDriver;
  }

  @NotNull protected final DebuggerDriverKind myBackend;
  @NotNull protected final String myTargetName;
  @NotNull private final BackendKindAssumption myBackendKindAssumption;
  @NotNull private final DebuggerAssumption myDebuggerAssumption;
  @NotNull private final SystemAssumption mySystemAssumption;
  @NotNull private final ArchitectureAssumption myArchitectureAssumption;
  protected PROJECT_MARKUP myProjectMarkup;
  protected CidrTestProjectDescription myTestProjectDescription;
  /**
   * These four filters stay null until setUpFixtures builds them through the debugging fixture.
   */
  protected EventFilter<DebuggerState, DebuggerState> PAUSED;
  protected EventFilter<DebuggerState, DebuggerState> STOPPED;
  protected EventFilter<DriverEvent, CidrDebuggingFixture.DriverCodepointEvent> BREAKPOINT;
  protected EventFilter<DriverEvent, CidrDebuggingFixture.DriverFinishedEvent> FINISHED;

  /**
   * Seeded from the clock and used only to give the WSL launch marker a random suffix, so separate
   * runs get different markers.
   */
  private Random myRandom = new Random(System.currentTimeMillis());

  /**
   * Optional hook forwarded to the fixture both when starting the driver and when building a
   * driver configuration, so both see the same adjusted command line.
   */
  @Nullable protected Function.Mono<GeneralCommandLine> myDriverCommandLineConfigurator = null;

  @Override
  protected void runTestRunnable(@NotNull ThrowableRunnable<Throwable> testRunnable) throws Throwable {
    try {
      testRunnable.run();
    }
    catch (TimeoutAssertionFailedError e) {
      try {
        collectThreadsForInvestigation();
      }
      catch (Exception ex) {
        e.addSuppressed(ex);
      }
      throw e;
    }
  }

  /**
   * Collects threads and their frames if debugger data is available. It could help investigating timeouts. This method is supposed to be
   * called right before throwing {@link TimeoutAssertionFailedError}.
   */
  protected void collectThreadsForInvestigation() throws Exception {
    // Nothing can be collected without a driver.
    if (myDriver == null) return;
    // The spy is registered before the interrupt so that the resulting stop event cannot be
    // missed.
    BlockingQueue<DriverEvent> events = myDebuggingFixture.spyOnDriverEvents(targetExecutionCheckpointEvents());
    myDriver.interrupt();
    // Waits at most 3000 ms. A null result means nothing arrived, and then no thread query is
    // attempted.
    DriverEvent stopEvent = CidrExecutionFixture.waitFor(events, 3000L);
    // A FINISHED event means the target has exited, so there are no threads to list.
    if (stopEvent == null || CidrDebuggingFixture.isEvent(stopEvent, DriverEvent.Kind.FINISHED)) {
      return;
    }
    List<LLThread> threads = myDriver.getThreads();
    for (LLThread thread : threads) {
      // Requests up to 50 frames for each thread, starting at frame 0.
      myDriver.getFrames(thread, 0, 50, false);
    }
  }

  @Override
  @NotNull
  protected CidrTestDataFixture createTestDataFixture() {
    // All tests of this class read their data from the shared debugger test data root.
    return new CidrTestDataFixture(CidrTestDataFixture.getDebuggerTestData());
  }

  @NotNull
  protected DebuggerDriverConfiguration createDriverConfiguration() {
    // Reuses the same command-line configurator as startDriver, so capability checks and
    // isExternalLLDB inspect a configuration matching the one tests run with.
    return myDebuggingFixture.createDriverConfiguration(myDriverCommandLineConfigurator);
  }

  @NotNull
  protected Installer createInstaller(GeneralCommandLine cl) {
    // Default installer that just wraps the command line; subclasses can override it to prepare
    // the executable differently before loadForLaunch.
    return new TrivialInstaller(cl);
  }

  protected void startDriver() throws ExecutionException {
    startDriver((DebuggerDriver.Handler)null);
  }

  protected void startDriver(@Nullable DebuggerDriver.Handler handler) throws ExecutionException {
    startDriver(handler, null);
  }

  /**
   * Returns the event queue only when a filter is given, as the contract states; with a null
   * filter the result is null.
   */
  @Contract("!null -> !null; null -> null")
  protected <T> BlockingQueue<? extends T> startDriver(@Nullable EventFilter<DriverEvent, T> eventFilter)
    throws ExecutionException {
    return startDriver(null, eventFilter);
  }

  @Contract("_, !null -> !null; _, null -> null")
  protected <T> BlockingQueue<? extends T> startDriver(@Nullable DebuggerDriver.Handler handler,
                                                       @Nullable EventFilter<DriverEvent, T> eventFilter) throws ExecutionException {
    // The qualified test name is handed to the fixture together with the handler and filter when
    // the driver starts.
    String testName = getQualifiedTestMethodName();

    BlockingQueue<? extends T> eventQueue = myDebuggingFixture.startDriver(handler, myDriverCommandLineConfigurator, eventFilter, testName);

    // Cached only after the fixture has started the driver, so myDriver is never set to a driver
    // that failed to start.
    myDriver = myDebuggingFixture.getDriver();
    return eventQueue;
  }

  protected void stopDebugDriver() throws Exception {
    // The field is cleared before stopping, so it is null even if the fixture's stop throws;
    // tearDown records that exception as suppressed.
    myDriver = null;
    myDebuggingFixture.stopDebugDriver();
  }

  protected void addDriverHandler(@NotNull DebuggerDriver.Handler handler) {
    myDebuggingFixture.addDriverHandler(handler);
  }

  @NotNull
  protected BlockingQueue<String> spyOnOutputLines() {
    return myDebuggingFixture.spyOnOutputLines();
  }

  @NotNull
  protected String getTestExecutablePath() throws Exception {
    // Resolves the built executable of myTargetName through the execution fixture;
    // createCommandLine uses it when no explicit path is given.
    return myExecutionFixture.getTestExecutablePath(myTargetName);
  }

  @NotNull
  protected abstract PROJECT_MARKUP createProjectMarkup(@NotNull final VirtualFile projectDir) throws Exception;

  protected void buildConfiguration() throws Exception {
    // Called from setUp after the project markup exists; buildIfNeeded lets the execution fixture
    // decide whether a build is required.
    myExecutionFixture.buildIfNeeded();
  }

  public CidrDebuggerTestCase(@NotNull DebuggerDriverKind backend,
                              @NotNull String targetName,
                              @NotNull CidrTestProjectDescription testProjectDescription) {
    myBackend = backend;
    myTargetName = targetName;
    myTestProjectDescription = testProjectDescription;
    myBackendKindAssumption = new BackendKindAssumption(backend);
    myDebuggerAssumption = new DebuggerAssumption();
    mySystemAssumption = SystemAssumption.assumeSystem(() -> this.getHostMachine().getOs());
    myArchitectureAssumption = new ArchitectureAssumption(() -> myDebuggingFixture.getArchitectureType());
  }

  /**
   * Returns a path to the project root directory
   */
  @NotNull
  public String getTestProjectRootPath() {
    return myProjectFixture.getProjectDir().getPath();
  }

  @Contract("!null, !null -> !null")
  @Nullable
  protected <TYPE> TYPE selectDriver(TYPE gdb, TYPE lldb) {
    // Any backend other than LLDB gets the gdb value.
    return myBackend == DebuggerDriverKind.LLDB ? lldb : gdb;
  }

  @Contract("!null, !null, !null -> !null")
  @Nullable
  protected <TYPE> TYPE selectByCompiler(TYPE gcc, TYPE clang, TYPE msvc) throws RuntimeException {
    // Both Clang and AppleClang map to the clang value. Any kind not listed throws a
    // RuntimeException naming the compiler's display name.
    OCCompilerKind compilerKind = myProjectFixture.getCompilerType();

    if (compilerKind == GCCCompilerKind.INSTANCE) {
      return gcc;
    }
    if (compilerKind == ClangCompilerKind.INSTANCE ||
        compilerKind == AppleClangCompilerKind.INSTANCE) {
      return clang;
    }
    if (compilerKind == MSVCCompilerKind.INSTANCE) {
      return msvc;
    }

    throw new RuntimeException(String.format("Unsupported compiler kind '%s' used in debugger test", compilerKind.getDisplayName()));
  }

  @Contract("!null, !null -> !null")
  @RegExp
  @Nullable
  protected String selectDriverRegExp(@RegExp String gdb, @RegExp String lldb) {
    // Same selection as selectDriver, but annotated so both arguments are checked as regular
    // expressions.
    return myBackend == DebuggerDriverKind.LLDB ? lldb : gdb;
  }

  protected boolean isExternalLLDB() {
    // Builds a fresh configuration on each call instead of reusing one.
    DebuggerDriverConfiguration driverConfiguration = createDriverConfiguration();
    if (driverConfiguration instanceof LLDBDriverConfiguration) {
      return !Boolean.TRUE.equals(driverConfiguration.getUserData(IS_BUNDLED_LLDB));
    }
    return false;
  }

  @Override
  protected boolean runInDispatchThread() {
    // Tests run off the event dispatch thread, so they can block while waiting on debugger event
    // queues.
    return false;
  }

  protected boolean runWithEnabledLLDBNatvisByDefault() {
    // By default Natvis is on only for LLDB on Windows, the same condition as isMSVCRuntime.
    return isMSVCRuntime();
  }

  @Override
  protected boolean shouldRunTest() {
    // Each Assume skips the test rather than failing it: super's decision, the cidr.test.disable.*
    // properties checked by the fixture, and targets named libcxx outside macOS.
    Assume.assumeTrue(super.shouldRunTest());
    Assume.assumeTrue("Disabled via property cidr.test.disable.*", CidrDebuggingFixture.shouldRunTest(myBackend, getName(), getClass()));
    Assume.assumeTrue(!isTargetLibcxx() || SystemInfo.isMac);
    return true;
  }

  protected boolean isTargetLibcxx() {
    // Case-insensitive substring test: "Target_Libcxx" matches, while "Target_Libstdcxx" does not,
    // because "libstdcxx" contains no "libcxx".
    return StringUtil.containsIgnoreCase(myTargetName, "libcxx");
  }

  protected boolean isMSVCRuntime() {
    return SystemInfo.isWindows && myBackend == DebuggerDriverKind.LLDB;
  }

  protected boolean isLLDBNatvisEnabled() {
    // True only when the backend is LLDB and the global debugger settings enable Natvis renderers.
    return myBackend == DebuggerDriverKind.LLDB && CidrDebuggerSettings.getInstance().isLLDBNatvisRenderersEnabled();
  }

  @NotNull
  protected static String getDefaultTargetName(@NotNull DebuggerDriverKind backend) {
    // For example, LLDB on macOS gets Target_Libcxx, and GDB on macOS gets Target_Libstdcxx.
    return SystemInfo.isMac && backend == DebuggerDriverKind.LLDB ? "Target_Libcxx" : "Target_Libstdcxx";
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // On CI the debugger package logger is raised to FINEST. The stdout handler is added only if
    // none of that type is attached, so repeated setUp calls do not duplicate log lines.
    if (IS_UNDER_TEAMCITY) {
      Logger logger = Logger.getLogger("#" + CidrDebuggerLog.class.getPackage().getName());
      logger.setLevel(Level.FINEST);
      if (ContainerUtil.findInstance(logger.getHandlers(), TestLoggerFactory.LogToStdoutJulHandler.class) == null) {
        logger.addHandler(new TestLoggerFactory.LogToStdoutJulHandler());
      }
    }

    myProjectFixture.initProject(myTestProjectDescription);
    // If creating the markup or building fails, the project is closed before rethrowing, so a
    // failed setUp does not leave it open.
    try {
      myProjectMarkup = createProjectMarkup(myProjectFixture.getProjectDir());
      buildConfiguration();
    } catch (Exception e) {
      myProjectFixture.closeProject();
      throw e;
    }
  }

  @Override
  protected void tearDown() throws Exception {
    try {
      // A failure while stopping the driver is kept as a suppressed exception, and super.tearDown
      // still runs in finally.
      stopDebugDriver();
    } catch (Throwable e) {
      addSuppressedException(e);
    } finally {
      super.tearDown();
    }
  }

  @Override
  protected void setUpFixtures() throws Exception {
    super.setUpFixtures();

    // The target and build type must be chosen here, before any test asks for the executable path
    // or builds.
    myExecutionFixture.initTargetAndConfiguration(myTargetName, DEFAULT_BUILD_TYPE);

    // The fixture adapts the plain states and event kinds into filters; tests pass these to
    // startDriver and waitForEvent.
    PAUSED = myDebuggingFixture.fixupDebuggerStateFilter(DebuggerState.PAUSED);
    STOPPED = myDebuggingFixture.fixupDebuggerStateFilter(DebuggerState.STOPPED);
    BREAKPOINT = myDebuggingFixture.fixupDriverEventFilter(DriverEvent.Kind.BREAKPOINT);
    FINISHED = myDebuggingFixture.fixupDriverEventFilter(DriverEvent.Kind.FINISHED);
  }

  @Override
  public void afterProjectOpened() throws Exception {
    super.afterProjectOpened();
    // Natvis settings are reset after each project opens, so tests do not depend on settings left
    // over from earlier runs.
    setDefaultSettings();
  }

  private void setDefaultSettings() {
    // Turns off the Visual Studio lookup and searches only the visualizers folder of the debugger
    // test data. If that folder is missing, the search list is empty and a message goes to stderr.
    NatvisSettings settings = NatvisSettings.getInstance();
    settings.searchInVS = false;

    Path home = PathManager.getHomeDirFor(this.getClass());
    assertNotNull(home);

    Path visualizers = CidrTestDataFixture.getDebuggerTestData().resolve("visualizers");
    if(Files.isDirectory(visualizers)) {
      settings.setSearchPaths(List.of(visualizers));
    }
    else {
      System.err.println("Directory does not exist: " + visualizers);
      settings.setSearchPaths(List.of());
    }
  }

  protected boolean isGdbOnMacOsSierraWithBrokenArgsPassing() {
    // True for every GDB run on macOS; the macOS version is not checked.
    return myBackend == DebuggerDriverKind.GDB && SystemInfo.isMac;
  }

  protected int mainThreadID() {
    // With GDB on macOS the main thread has ID 2
    return myBackend == DebuggerDriverKind.GDB && SystemInfo.isMac ? 2 : 1;
  }

  protected boolean steppingWorksWellWithLibcDebugInfo() {
    // Default is false; subclasses override it where stepping into libc with debug info behaves
    // predictably.
    return false;
  }

  /**
   * These overloads all end in the GeneralCommandLine variant; a null params string means the
   * program gets no arguments.
   */
  @SafeVarargs
  protected final void startDriverAndLaunch(ThrowableConsumer<? super DebuggerDriver, ? extends Exception> @NotNull ... beforeLaunch)
    throws Exception {
    startDriverAndLaunch((String)null, beforeLaunch);
  }

  @SafeVarargs
  protected final void startDriverAndLaunch(@Nullable String params,
                                            ThrowableConsumer<? super DebuggerDriver, ? extends Exception> @NotNull ... beforeLaunch)
    throws Exception {
    startDriverAndLaunch(params, null, beforeLaunch);
  }

  @SafeVarargs
  @Contract("!null, _ -> !null; null, _ -> null")
  protected final <T> BlockingQueue<? extends T> startDriverAndLaunch(@Nullable EventFilter<DriverEvent, T> eventFilter,
                                                                      ThrowableConsumer<? super DebuggerDriver, ? extends Exception> @NotNull ... beforeLaunch)
    throws Exception {
    return startDriverAndLaunch((String)null, eventFilter, beforeLaunch);
  }

  @SafeVarargs
  @Contract("_, !null, _ -> !null; _, null, _ -> null")
  protected final <T> BlockingQueue<? extends T> startDriverAndLaunch(@Nullable String params,
                                                                      @Nullable EventFilter<DriverEvent, T> eventFilter,
                                                                      ThrowableConsumer<? super DebuggerDriver, ? extends Exception> @NotNull ... beforeLaunch)
    throws Exception {
    return startDriverAndLaunch(createCommandLine(params), eventFilter, beforeLaunch);
  }

  @SafeVarargs
  @Contract("_, !null, _ -> !null; _, null, _ -> null")
  protected final <T> BlockingQueue<? extends T> startDriverAndLaunch(@NotNull GeneralCommandLine cl,
                                                                       @Nullable EventFilter<DriverEvent, T> eventFilter,
                                                                       ThrowableConsumer<? super DebuggerDriver, ? extends Exception> @NotNull ... beforeLaunch)
    throws Exception {
    // The order matters. The filter queue is attached when the driver starts, so launch events are
    // captured. Then the app is loaded and each beforeLaunch consumer, such as withBreakpoint,
    // runs against a loaded but not yet started inferior. Only then does start run.
    final BlockingQueue<? extends T> events = startDriver(eventFilter);
    loadApp(cl);
    for (ThrowableConsumer<? super DebuggerDriver, ? extends Exception> task : beforeLaunch) {
      task.consume(myDriver);
    }
    myLaunchedInferiorPid = myInferior.start();
    return events;
  }

  /**
   * @return an event filter that detects events which stand for checkpoints in target execution before which some valuable information
   * can be retrieved about target machine, e.g. it's current registers context. It also unblocks retrieving such information after the
   * target has already exited.
   */
  @NotNull
  protected EventFilter<DriverEvent, DriverEvent> targetExecutionCheckpointEvents() {
    return myDebuggingFixture.targetExecutionCheckpointEvents();
  }

  @NotNull
  protected static ThrowableConsumer<DebuggerDriver, Exception> withBreakpoint(@NotNull VirtualFile file, int line) {
    return withBreakpoint(file.getPath(), line);
  }

  @NotNull
  protected static ThrowableConsumer<DebuggerDriver, Exception> withBreakpoint(@NotNull final String fileName, final int line) {
    // The file and line are captured now, but the breakpoint is added only when the consumer runs,
    // in startDriverAndLaunch before the inferior starts.
    return (driver) -> driver.addBreakpoint(fileName, line);
  }

  protected GeneralCommandLine createCommandLine(@Nullable String params) throws Exception {
    return createCommandLine(getTestExecutablePath(), params);
  }

  protected GeneralCommandLine createCommandLine(String exePath, @Nullable String params) throws Exception {
    // Splits on single spaces without quoting, so "a b" gives [a, b] and no argument can contain a
    // space.
    return createCommandLine(exePath, params == null ? null : StringUtil.split(params, " "));
  }

  protected GeneralCommandLine createCommandLine(@Nullable List<@Nullable String> params) throws Exception {
    return createCommandLine(getTestExecutablePath(), params);
  }

  protected GeneralCommandLine createCommandLine(String exePath, @Nullable List<@Nullable String> params) throws Exception {
    GeneralCommandLine cl = new GeneralCommandLine().withCharset(StandardCharsets.UTF_8);
    cl.setExePath(exePath);
    // The working directory is the executable's own directory, so relative paths in test programs
    // resolve next to the binary.
    cl = cl.withWorkDirectory(new File(cl.getExePath()).getParent());
    if (params != null) {
      cl.addParameters(params);
    }
    // Disable output buffering in the launched program
    cl.getEnvironment().put("NSUnbufferedIO", "YES");

    // The tool environment prepares the command line last, once the executable, arguments and
    // variables are all set.
    myDebuggingFixture.getEnvironment().prepare(cl, CidrToolEnvironment.PrepareFor.RUN);

    return cl;
  }

  protected Pair<? extends BaseProcessHandler<?>, Integer> launchAppAndAttach(@Nullable String params) throws Exception {
    return launchAppAndAttach(params, null);
  }

  /**
   * Unlike startDriverAndLaunch, this starts the program on its own, attaches the driver to its
   * pid and then starts the inferior. The optional hook runs after loadForAttach and before start.
   */
  protected Pair<? extends BaseProcessHandler<?>, Integer> launchAppAndAttach(@Nullable String params, @Nullable ThrowableRunnable<? extends Exception> beforeAttach) throws Exception {
    Pair<? extends BaseProcessHandler<?>, Integer> result = launchApp(params);
    loadAppForAttach(result.second);
    if (beforeAttach != null)
      beforeAttach.run();
    myInferior.start();
    return result;
  }

  protected Pair<? extends BaseProcessHandler<?>, Integer> launchApp(@Nullable String params) throws Exception {
   return launchApp(params, null);
  }

  protected Pair<? extends BaseProcessHandler<?>, Integer> launchApp(@Nullable String params, @Nullable String overridesExeName) throws Exception {
    GeneralCommandLine cl = createCommandLine(params);
    // overridesExeName replaces only the file name and keeps the directory; for example, /out/app
    // becomes /out/other.
    if (overridesExeName != null) {
      Path exeFullPath = Paths.get(cl.getExePath());
      cl.setExePath(exeFullPath.getParent().resolve(overridesExeName).toString());
    }

    HostMachine host = getHostMachine();
    // On WSL hosts the pid comes from searching the process list for a marker, not from the
    // handler's process.
    Pair<BaseProcessHandler<?>, Integer> handlerAndPid = !host.isWsl()
                                                         ? startProcess(cl)
                                                         : startProcessWithGetPidWorkaround(cl);
    ProcessHandler handler = handlerAndPid.first;
    // Tied to the test root disposable, so the launched process is destroyed when the test ends,
    // even if the test fails first.
    Disposer.register(getTestRootDisposable(), () -> {
       handler.destroyProcess();
    });
    // startNotify starts the handler's output processing; it is called only after the disposer is
    // registered.
    handler.startNotify();
    return handlerAndPid;
  }

  private @NotNull Pair<BaseProcessHandler<?>, Integer> startProcess(@NotNull GeneralCommandLine cl) throws Exception {
    // Runs the program under a pseudo-terminal and takes the pid straight from the local process
    // object.
    BaseProcessHandler<?> handler = getHostMachine().createProcessBuilder().withPty(true).build(cl);
    int pid = OSProcessUtil.getProcessID(handler.getProcess());
    return Pair.create(handler, pid);
  }

  private @NotNull Pair<BaseProcessHandler<?>, Integer> startProcessWithGetPidWorkaround(@NotNull GeneralCommandLine cl) throws Exception {
    List<String> parameters = cl.getParametersList().getList();
    // The lookup polls the process list, so the program must stay alive. Only argument lists
    // containing "loop" or "input_int" are accepted.
    assertTrue("Cannot get PID of a short-lived process using the workaround",
               parameters.contains("loop") || parameters.contains("input_int"));
    // The marker, for example "myTest_123456", is appended as the last argument so the process can
    // be found by its command line.
    String processMarker = getTestName(true) + "_" + myRandom.nextInt(0, Integer.MAX_VALUE);
    cl.addParameter(processMarker);
    HostMachine host = getHostMachine();
    BaseProcessHandler<?> handler = host.createProcessBuilder().withPty(true).build(cl);
    int pid = -1;
    String executablePath = getEnvironment().toEnvPath(getTestExecutablePath());
    List<ProcessInfo> processList = Collections.emptyList();
    long t0 = System.currentTimeMillis();
    // Polls the process list again and again, without sleeping, until a pid is found or
    // CidrDebuggingFixture.TIMEOUT milliseconds have passed.
    while (pid == -1 && (System.currentTimeMillis() - t0 < CidrDebuggingFixture.TIMEOUT)) {
      processList = host.getProcessList();
      pid = findPid(processList, executablePath, processMarker);
    }
    // On failure the last listing is printed first, so the log shows what was running.
    if (pid == -1) {
      printProcesses(processList);
      fail("Unable to find PID: no process with executable " + executablePath + " and marker " + processMarker);
    }
    return Pair.create(handler, pid);
  }

  private static int findPid(@NotNull List<ProcessInfo> processList,
                             @NotNull String executablePath,
                             @NotNull String processMarker) {
    // A process matches when its command line starts with the environment-form executable path and
    // contains the marker. A second match fails the test, and no match returns -1.
    int pid = -1;
    for (ProcessInfo info : processList) {
      String commandLine = info.getCommandLine();
      if (commandLine.startsWith(executablePath) && commandLine.contains(processMarker)) {
        if (pid != -1) {
          printProcesses(processList);
          fail("Unable to find PID: more than one process with executable " + executablePath + " and marker " + processMarker);
        }
        pid = info.getPid();
      }
    }
    return pid;
  }

  private static void printProcesses(@NotNull List<ProcessInfo> processes) {
    System.out.println("Listed processes:");
    for (ProcessInfo p : processes) {
      System.out.println(p);
    }
  }

  @NotNull
  protected CidrToolEnvironment getEnvironment() {
    // Creates a new environment on each call, and getHostMachine derives its host from it.
    return new CidrToolEnvironment();
  }

  @NotNull
  protected HostMachine getHostMachine() {
    return getEnvironment().getHostMachine();
  }

  protected void loadApp() throws Exception {
    loadApp((String)null);
  }

  protected void loadApp(@Nullable String params) throws Exception {
    loadApp(createCommandLine(params));
  }

  protected void loadApp(@NotNull GeneralCommandLine cl) throws Exception {
    // The inferior is loaded for the architecture the debugging fixture reports, using the
    // installer built from this command line.
    this.myInferior = myDriver.loadForLaunch(createInstaller(cl), myDebuggingFixture.getArchitectureType().getId());
  }

  protected void loadAppForAttach(int pid) throws Exception {
   myInferior = myDriver.loadForAttach(pid);
  }

  protected Pair<File, OSProcessHandler> launchRemoteApp(@Nullable String params) throws Exception {
    // Builds "gdbserver --once localhost:4242 <exe> [--] <args>", with "--" added only on Windows.
    // It returns the executable file, to use as the symbol file for loadForRemote, and the
    // gdbserver handler.
    GeneralCommandLine appCommandLine = createCommandLine(params);
    File gdbserver = myDebuggingFixture.getGdbserverExecutable();
    GeneralCommandLine cl = new GeneralCommandLine();
    myDebuggingFixture.getEnvironment().prepare(cl, CidrToolEnvironment.PrepareFor.RUN);
    cl.setExePath(gdbserver.getPath());
    cl.addParameters(new String[]{"--once", LOCALHOST_4242});
    // The executable path is given to gdbserver with forward slashes on every OS.
    String exePath = FileUtil.toSystemIndependentName(appCommandLine.getExePath());
    cl.addParameter(exePath);
    if (SystemInfo.isWindows) {
      cl.addParameter("--");
    }
    cl.addParameters(appCommandLine.getParametersList().getParameters());
    CidrDebuggerLog.LOG.debug("Starting test gdbserver: " + cl.getCommandLineString());

    // The server is tied to the test root disposable, and a null handler fails the test
    // immediately.
    OSProcessHandler handler = CidrDebuggingUtilKt.runGdbServer(cl, getTestRootDisposable());
    assertNotNull("Can't run gdbserver", handler);
    return Pair.create(new File(appCommandLine.getExePath()), handler);
  }

  protected void loadForRemote(@NotNull String connectionString, @Nullable File symbolFile, @NotNull List<DebuggerDriver.PathMapping> pathMappings) throws ExecutionException {
    myInferior = myDriver.loadForRemote(connectionString, symbolFile, new File("/"), pathMappings);
  }

  @NotNull
  protected Pair<GeneralCommandLine, String> createPrintArgsCommandLineAndExpectedOutput(String... args) throws Exception {
    // "printArgs" is prepended, and each argument is expected on its own numbered line starting at
    // 1; for example, ("a", "b") expects "1: printArgs\n2: a\n3: b\n".
    args = ArrayUtil.prepend("printArgs", args);

    StringBuilder outputBuilder = new StringBuilder();
    for (int i = 0; i < args.length; i += 1) {
      outputBuilder.append(i + 1).append(": ").append(args[i]).append("\n");
    }

    return Pair.create(createCommandLine(Arrays.asList(args)), outputBuilder.toString());
  }

  protected void changeTestToolchainToWindows() {
  }

  /**
   * Every assertFrame overload delegates to the fixture. When not given, funcPattern defaults to
   * null and hasProgramCounter to true, and a VirtualFile is reduced to its path or null.
   */
  public void assertFrame(LLFrame frame, @Nullable Integer frameNum, @Nullable VirtualFile file, @Nullable Integer lineNum) {
    assertFrame(frame, frameNum, file, lineNum, null);
  }

  public void assertFrame(LLFrame frame, @Nullable Integer frameNum, @Nullable VirtualFile file, @Nullable Integer lineNum,
                          @org.intellij.lang.annotations.RegExp @Nullable String funcPattern) {
    assertFrame(frame, frameNum, file, lineNum, funcPattern, true);
  }

  public void assertFrame(LLFrame frame, @Nullable Integer frameNum, @Nullable VirtualFile file, @Nullable Integer lineNum,
                          @org.intellij.lang.annotations.RegExp @Nullable String funcPattern, boolean hasProgramCounter) {
    assertFrame(frame, frameNum, file == null ? null : file.getPath(), lineNum, funcPattern, hasProgramCounter);
  }

  public void assertFrame(LLFrame frame, @Nullable Integer frameNum, @Nullable String fileName, @Nullable Integer lineNum) {
    assertFrame(frame, frameNum, fileName, lineNum, null);
  }

  public void assertFrame(LLFrame frame, @Nullable Integer frameNum, @Nullable String fileName, @Nullable Integer lineNum,
                          @org.intellij.lang.annotations.RegExp @Nullable String funcPattern) {
    assertFrame(frame, frameNum, fileName, lineNum, funcPattern, true);
  }

  public void assertFrame(LLFrame frame, @Nullable Integer frameNum,
                          @Nullable String expectedFileName, @Nullable Integer lineNum, @org.intellij.lang.annotations.RegExp @Nullable String funcPattern, boolean hasProgramCounter) {
    myDebuggingFixture.assertFrame(frame, frameNum, expectedFileName, lineNum, funcPattern, hasProgramCounter);
  }

  /**
   * These accessors return assumption objects created once in the constructor; calling a method on
   * them skips the test when the condition does not hold.
   */
  @NotNull
  public BackendKindAssumption assumeBackendKind() {
    return myBackendKindAssumption;
  }

  @NotNull
  public DebuggerAssumption assumeDebugger() {
    return myDebuggerAssumption;
  }

  @NotNull
  public SystemAssumption assumeSystem() {
    return mySystemAssumption;
  }

  @NotNull
  public ArchitectureAssumption assumeArchitecture() {
    return myArchitectureAssumption;
  }

  public boolean isWindowsHost() {
    return getHostMachine().getOs() == OS.Windows;
  }

  public boolean isUnixHost() {
    // Any host that is not Windows counts as Unix here.
    return !isWindowsHost();
  }

  public boolean isLinuxHost() {
    return getHostMachine().getOs() == OS.Linux;
  }

  public boolean isMacHost() {
    return getHostMachine().getOs() == OS.macOS;
  }

  public boolean isArchX86() {
    return myDebuggingFixture.getArchitectureType() == ArchitectureType.I386;
  }

  public boolean isArchX64() {
    return myDebuggingFixture.getArchitectureType() == ArchitectureType.X86_64;
  }

  public boolean isArchX86orX64() {
    return isArchX86() || isArchX64();
  }

  public boolean isArchAarch64() {
    return myDebuggingFixture.getArchitectureType() == ArchitectureType.ARM64;
  }

  @NotNull
  public String getExpectedSourceFilePath(@NotNull final VirtualFile file) {
    return getExpectedSourceFilePath(file.getPath());
  }

  @NotNull
  public String getExpectedSourceFilePath(@NotNull final String path) {
    if (myProjectFixture.getCompilerType() == MSVCCompilerKind.INSTANCE) {
      return path;
    }
    return path;
  }

  public static boolean isAtPosition(@NotNull final XDebugSession session, @NotNull final VirtualFile file, final int line) {
    final XSourcePosition currentPosition = session.getCurrentPosition();
    if (currentPosition == null)
      return false;

    // Compares canonical paths of the expected file and the session's current file. A line of -1
    // accepts any line, and the result is false when the session has no current position.
    final String expectedPath = file.getCanonicalPath();
    final String actualPath = currentPosition.getFile().getCanonicalPath();

    return Objects.equals(expectedPath, actualPath) && (line == -1 || line == currentPosition.getLine());
  }

  public void resumeUntilNextBreakpoint(@NotNull XDebugSession session,
                                        @NotNull BlockingQueue<DebuggerState> state) throws InterruptedException {
    // Waits on the same state queue for RESUMED and then PAUSED, in that order, so the pause must
    // come after the resume this call triggered.
    session.resume();
    CidrDebuggingFixture.waitForEvent(state, DebuggerState.RESUMED);
    CidrDebuggingFixture.waitForEvent(state, PAUSED);
  }

  /**
   * Output listener that completes its future from the first kind of line it recognises. A line
   * beginning with "PID: " has the rest trimmed and parsed, so "PID: 4321\n" gives 4321. Text
   * after the prefix that is not an integer throws NumberFormatException.
   */
  public static class PIDReader implements Consumer<Pair<String, Key>> {
    private final FutureResult<Integer> myPidResult = new FutureResult<>();

    @Override
    public void consume(Pair<String, Key> value) {
      final String prefix = "PID: ";
      String text = value.first;
      if (text.startsWith(prefix)) {
        myPidResult.set(Integer.valueOf(text.substring(prefix.length()).trim()));
      }
    }

    public FutureResult<Integer> getResult() {
      return myPidResult;
    }
  }

  /**
   * Each method skips the test through Assume when the backend kind given to the constructor does
   * not match.
   */
  public static class BackendKindAssumption {
    @NotNull private final DebuggerDriverKind myKind;

    public BackendKindAssumption(@NotNull DebuggerDriverKind kind) {
      myKind = kind;
    }

    public void isGDB() {
      Assume.assumeTrue("for GDB only", myKind == DebuggerDriverKind.GDB);
    }

    public void isLLDB() {
      Assume.assumeTrue("for LLDB only", myKind == DebuggerDriverKind.LLDB);
    }

    public void isNotGDB() {
      Assume.assumeFalse("not for GDB", myKind == DebuggerDriverKind.GDB);
    }

    public void isNotLLDB() {
      Assume.assumeFalse("not for LLDB", myKind == DebuggerDriverKind.LLDB);
    }
  }

  /**
   * Inner class, because each check asks the enclosing test's debugging fixture or driver
   * configuration whether a capability is supported, and skips the test if not.
   */
  public class DebuggerAssumption {
    public void supportsTargetInputOutput() {
      Assume.assumeTrue("target input/output", myDebuggingFixture.isTargetInputOutputSupported());
    }

    public void supportsFinishNonZeroExitCode() {
      Assume.assumeTrue("target finish non-zero exit code", myDebuggingFixture.isTargetFinishNonZeroExitCodeSupported());
    }

    public void supportsLocalAttach() {
      // Builds a fresh driver configuration, with the current configurator, just to ask whether
      // attaching is supported.
      Assume.assumeTrue("attach to local process", createDriverConfiguration().isAttachSupported());
    }

    public void supportsRemoteDebug() {
      Assume.assumeTrue("remote debugging", myDebuggingFixture.isRemoteDebugSupported());
    }

    public void supportsDisassembly() {
      Assume.assumeTrue("disassembly", myDebuggingFixture.isDisasmSupported());
    }
  }
}
