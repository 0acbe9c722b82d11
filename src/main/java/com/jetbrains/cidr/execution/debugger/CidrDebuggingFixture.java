/*
 * Supports CIDR debugger tests through two paths: a full XDebugSession started via the execution
 * fixture, or a bare DebuggerDriver started by startDriver. For sessions, a listener turns pause,
 * resume and stop notifications into DebuggerState values in a blocking queue. For drivers,
 * handler callbacks become DriverEvent objects that an EventFilter maps into a queue. EventFilter
 * is the shared matching contract: DebuggerState constants and DriverEvent.Kind constants are
 * filters themselves, spies apply them in PROBE mode, and waitForEvent and assertEvent apply them
 * in ASSERT mode. setUp optionally installs a debug profile, and tearDown destroys sessions and
 * processes, removes breakpoints and undoes the profile.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.cidr.debugger.profiles.CidrCurrentDebugProfileService;
import com.intellij.cidr.debugger.profiles.CidrDebugProfileManager;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.BaseState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.terminal.TerminalExecutionConsole;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.EventDispatcher;
import com.intellij.util.ReflectionUtil;
import com.intellij.util.ThrowableConvertor;
import com.intellij.util.concurrency.FutureResult;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JdkConstants;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerAssertions;
import com.intellij.xdebugger.XDebuggerTestUtil;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.CidrDebuggingFixtureMarker;
import com.jetbrains.cidr.CidrProjectDependentFixtureBase;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.TimeoutAssertionFailedError;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerSourceFileHash;
import com.jetbrains.cidr.execution.debugger.backend.FileLocation;
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpoint;
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpointLocation;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.backend.LLValueData;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrRegistersValue;
import com.jetbrains.cidr.execution.debugger.memory.Address;
import com.jetbrains.cidr.execution.debugger.remote.CidrRemoteDebugParameters;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import org.intellij.lang.annotations.Language;
import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.testFramework.UsefulTestCase.assertEmpty;
import static com.intellij.testFramework.UsefulTestCase.assertOrderedEquals;
import static com.intellij.testFramework.UsefulTestCase.assertSameElements;
import static com.intellij.testFramework.UsefulTestCase.assertSize;
import static com.intellij.util.ObjectUtils.notNull;
import static com.intellij.util.containers.ContainerUtil.map;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Abstract base for driver-specific fixtures: subclasses must supply createDriverConfiguration and
 * getArchitectureType, and may override the capability flags and the hooks that throw
 * UnsupportedOperationException to enable rerun, remote and gdbserver tests. Instances hold one
 * current session or driver at a time in mutable fields, so they are meant to be driven from a
 * single test flow.
 */
public abstract class CidrDebuggingFixture<EXECUTION_FIXTURE extends CidrExecutionFixture<?>> implements CidrDebuggingFixtureMarker {
  /**
   * Attached to each debug process by doStartDebugSession; the deque receives every state the
   * session listener posts, and destroyProcess drains and clears it when that process is torn
   * down.
   */
  public static final Key<ArrayDeque<DebuggerState>> DEBUG_STATE_LOGS_KEY = Key.create("DEBUG_STATE_LOGS_KEY");

  /**
   * Matches a literal "0x" followed by one or more hex digits, for example "0x7ffe12a0".
   */
  public static final @Language("RegExp") String HEX_ADDRESS_PATTERN_STRING = "0x\\p{XDigit}+";

  /**
   * Default wait in milliseconds for queues, futures, semaphores and process handlers; the timeout
   * messages in waitOrDrainUntilLine and waitForEvent report the value as ms.
   */
  public static final int TIMEOUT = 25000;
  /**
   * Longer wait used only by evaluate, where expression evaluation can take more time than
   * ordinary steps.
   */
  public static final int EVAL_TIMEOUT = 50000;
  public static final int OUTPUT_TIMEOUT = 5000;
  /**
   * How long assertNoMoreEvents waits before concluding the queue stayed empty; a late event after
   * 200 ms goes unnoticed.
   */
  public static final int CHECK_NO_EVENT_DELAY = 200;

  /**
   * Absolute tolerance for assertLLValue when the expected type is "float"; a sibling EPSD is used
   * for "double".
   */
  public static final float EPSF = 0.001f;
  public static final double EPSD = 0.00001;

  @NotNull
  protected final DebuggerDriverKind myDriverKind;

  protected EXECUTION_FIXTURE myExecutionFixture;

  /**
   * When false, doStartDebugSession keeps the previous debug process running in myAllProcesses
   * instead of destroying it; those processes are destroyed only in tearDown.
   */
  protected boolean myDestroyPreviousProcessOnStart = true;

  /**
   * Session, process and driver of the last started session; replaced on each start and cleared
   * (process and driver) by disposeSession.
   */
  protected XDebugSession mySession;
  protected CidrDebugProcess myDebugProcess;
  /**
   * Processes left alive by disposeSession(false); tearDown destroys each of them and then empties
   * the list.
   */
  private final List<CidrDebugProcess> myAllProcesses = new ArrayList<>();

  /**
   * Set either from the debug process when a session starts or by startDriver when a driver is
   * created directly.
   */
  protected DebuggerDriver myDriver;
  protected DebuggerDriverConfiguration myDriverConfiguration;
  /**
   * Every driver built by createDriver gets this dispatcher's multicaster, so handlers added with
   * addDriverHandler see callbacks from all drivers created during the test, not only the latest
   * one.
   */
  protected final EventDispatcher<DebuggerDriver.Handler> myDriverHandlerEventDispatcher = EventDispatcher.create(DebuggerDriver.Handler.class);
  /**
   * True only for a driver launched by startDriver; stopDebugDriver does nothing unless it is set,
   * so drivers owned by a debug session are never stopped there.
   */
  protected boolean isStarted;

  /**
   * Parent for driver handlers, session spy listeners and whatever getDebugProfileInfo registers;
   * disposing it in tearDown detaches all of them at once.
   */
  private final Disposable myDisposable = Disposer.newDisposable();

  protected @Nullable String myTestName;

  /**
   * Id of the application debug profile created in setupDebugProfile; stays null when no profile
   * was created, which makes resetDebugProfile a no-op.
   */
  private @Nullable String myDebugProfileId = null;

  private CidrProjectDependentFixtureBase myDebugProfileFixture;

  protected CidrDebuggingFixture(@NotNull DebuggerDriverKind driverKind, @NotNull EXECUTION_FIXTURE fixture) {
    this(driverKind, fixture, null);
  }

  protected CidrDebuggingFixture(@NotNull DebuggerDriverKind driverKind, @NotNull EXECUTION_FIXTURE fixture, @Nullable String testName) {
    myDriverKind = driverKind;
    myExecutionFixture = fixture;
    // The execution fixture builds driver configurations through this fixture, always with a null
    // command line configurator; startDriver passes its own configurator instead.
    myExecutionFixture.setDebuggerDriverConfiguration(() -> createDriverConfiguration(null));
    myTestName = testName;
  }

  public void setDestroyPreviousProcessOnStart(boolean destroyPreviousProcessOnStart) {
    myDestroyPreviousProcessOnStart = destroyPreviousProcessOnStart;
  }

  /**
   * Returns a new default environment on each call; isRemoteDebugSupported queries it to check
   * whether the host machine is remote.
   */
  @NotNull
  public CidrToolEnvironment getEnvironment() {
    return new CidrToolEnvironment();
  }

  /**
   * Throws by default; a subclass must override it before any remote debugging test can locate
   * gdbserver.
   */
  @NotNull
  public File getGdbserverExecutable() {
    throw new UnsupportedOperationException("Implement this method to enable remote debugging tests");
  }

  /**
   * Identity by default, so a path is used unchanged unless a subclass maps host paths to paths
   * seen by the debugged application.
   */
  @NotNull
  public String toAppEnvPath(@NotNull String path) {
    return path;
  }

  /**
   * A null configurator leaves the command line untouched; startDriver forwards the configurator a
   * test supplies, and the constructor and session paths pass null.
   */
  @NotNull
  public abstract DebuggerDriverConfiguration createDriverConfiguration(@Nullable Function<GeneralCommandLine, GeneralCommandLine> commandLineConfigurator);

  @NotNull
  public abstract ArchitectureType getArchitectureType();

  public CidrDebugProcess getDebugProcess() {
    return myDebugProcess;
  }

  public XDebugSession getSession() {
    return mySession;
  }

  public DebuggerDriver getDriver() {
    return myDriver;
  }

  public DebuggerDriverConfiguration getDriverConfiguration() {
    return myDriverConfiguration;
  }

  @Override
  public void setUp() {
    setupDebugProfile();
  }

  /**
   * Does nothing when the profile manager is disabled or getDebugProfileInfo returns null, which
   * is the default. Otherwise it creates an application profile named "Debugger" and registers a
   * project-dependent fixture that selects that profile once the project opens, so the selection
   * happens even if the project is opened after setUp.
   */
  private void setupDebugProfile() {
    if (!CidrDebugProfileManager.getInstance().isEnabled()) {
      return;
    }

    Pair<String, BaseState> debugProfileTypeAndSettings = getDebugProfileInfo(myDisposable);
    if (debugProfileTypeAndSettings == null) {
      CidrDebuggerLog.LOG.info("Debugging fixture doesn't provide a debug profile, skip debug profile setup");
      return;
    }
    String debugProfileTypeId = debugProfileTypeAndSettings.first;
    BaseState settings = debugProfileTypeAndSettings.second;

    String debugProfileId = CidrDebugProfileManager.getInstance().createApplicationDebugProfile("Debugger", debugProfileTypeId, settings);
    myDebugProfileId = debugProfileId;
    try {
      myDebugProfileFixture = new CidrProjectDependentFixtureBase() {
        @Override
        public void afterProjectOpened() {
          CidrDebuggerLog.LOG.debug("Select debug profile for project, debugProfileId=" + myDebugProfileId);
          Project project = myExecutionFixture.getProjectFixture().getProject();
          // Uses the captured local id rather than the field; the log line above reads the field,
          // which holds the same value.
          CidrDebugProfileManager.getInstance().setCurrentDebugProfile(project, debugProfileId);
        }
      };
      myExecutionFixture.getProjectFixture().addProjectDependentFixture(myDebugProfileFixture);
    } catch (Exception e) {
      // The project fixture methods declare checked exceptions; they are rethrown unchecked so
      // setUp keeps its signature.
      throw new RuntimeException(e);
    }
  }

  /**
   * Deletes the profile only if one was created while the manager was enabled; the field is not
   * reset, so a second call would try the same id again.
   */
  private void resetDebugProfile() {
    if (CidrDebugProfileManager.getInstance().isEnabled() && myDebugProfileId != null) {
      CidrDebuggerLog.LOG.debug("Delete debug profile " + myDebugProfileId);
      CidrDebugProfileManager.getInstance().deleteApplicationDebugProfile(myDebugProfileId);
    }
  }

  private void removeDebugProfileFixture() {
    // Reads the field into a local, and clears the field only after removal succeeds, so a failed
    // removal leaves the fixture recorded.
    CidrProjectDependentFixtureBase debugProfileFixture = myDebugProfileFixture;
    if (debugProfileFixture != null) {
      try {
        myExecutionFixture.getProjectFixture().removeProjectDependentFixture(debugProfileFixture);
        myDebugProfileFixture = null;
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  private void clearCurrentDebugProfileState() {
    if (CidrDebugProfileManager.getInstance().isEnabled()) {
      // Clears the project's current-profile state so a selection made in this test does not carry
      // into the next one.
      CidrCurrentDebugProfileService.getInstance(myExecutionFixture.getProjectFixture().getProject()).clearState();
    }
  }

  public boolean isMSVCRuntime() {
    // True only for LLDB on Windows; isExceptionCatchBreakpointsSupported turns false in exactly
    // this case.
    return SystemInfo.isWindows && myDriverKind == DebuggerDriverKind.LLDB;
  }

  public boolean isOCDebuggingSupported() {
    return true;
  }

  public boolean isExceptionCatchBreakpointsSupported() {
    return !isMSVCRuntime();
  }

  public boolean isTargetInputOutputSupported() {
    return true;
  }

  public boolean isTargetFinishNonZeroExitCodeSupported() {
    return true;
  }

  public boolean isRemoteDebugSupported() {
    // Remote debugging is reported only for GDB on a local, non-macOS host; macOS or a remote host
    // machine rule it out before the driver kind is checked.
    if (SystemInfo.isMac) return false;
    if (getEnvironment().getHostMachine().isRemote()) return false;
    return myDriverKind == DebuggerDriverKind.GDB;
  }

  public boolean isDisasmSupported() {
    return true;
  }

  /**
   * Reads the system property "cidr.test.disable" followed by the driver's name. "true" (any case)
   * skips every test, "nonBasic" runs only test methods annotated with BasicDebuggerTest, and any
   * other value or an absent property runs everything. With "nonBasic", a method that reflection
   * cannot find also counts as not basic and is skipped.
   */
  public static boolean shouldRunTest(DebuggerDriverKind driverKind, String testName, Class testClass) {
    String property = System.getProperty("cidr.test.disable" + driverKind.getName());
    if ("true".equalsIgnoreCase(property)) return false;

    if ("nonBasic".equalsIgnoreCase(property)) {
      Method method = ReflectionUtil.getMethod(testClass, testName);
      return method != null && method.getAnnotation(BasicDebuggerTest.class) != null;
    }

    return true;
  }

  public BlockingQueue<DebuggerState> startDebugSession(XDebugSessionListener... listeners) throws Exception {
    // Starts with no program parameters and breakpoints active; the returned queue yields PAUSED,
    // RESUMED and STOPPED as the session reports them.
    return startDebugSession(null, false, listeners);
  }

  public BlockingQueue<DebuggerState> startDebugSession(@Nullable String parameters, boolean muteBreakpoints, XDebugSessionListener... listeners) throws Exception {
    return startDebugSession(parameters, null, muteBreakpoints, listeners);
  }

  public BlockingQueue<DebuggerState> startDebugSession(@Nullable String parameters, XDebugSessionListener... listeners) throws Exception {
    return startDebugSession(parameters, null, false, listeners);
  }

  protected BlockingQueue<DebuggerState> startDebugSession(@Nullable String parameters,
                                                           @Nullable Consumer<Pair<String, Key>> outputListener,
                                                           boolean muteBreakpoints,
                                                           XDebugSessionListener... listeners) throws Exception {
    // The parameters, even null, are written into the run configuration by the configurator
    // lambda.
    return startDebugSession(config -> config.setProgramParameters(parameters), outputListener, muteBreakpoints, listeners);
  }

  public BlockingQueue<DebuggerState> startDebugSession(@Nullable Consumer<CidrRunConfiguration<?, ?>> configurator,
                                                        XDebugSessionListener... listeners) throws Exception {
    return startDebugSession(configurator, null, false, listeners);
  }

  public BlockingQueue<DebuggerState> startDebugSession(@Nullable Consumer<CidrRunConfiguration<?, ?>> configurator,
                                                        @Nullable Consumer<Pair<String, Key>> outputListener,
                                                        boolean muteBreakpoints,
                                                        XDebugSessionListener... listeners) throws Exception {
    // Builds a run configuration of the execution fixture's configuration type, lets the
    // configurator adjust it, and starts it with no explicit execution target.
    return startDebugSession(myExecutionFixture.createRunConfiguration(myExecutionFixture.getConfigurationType(), configurator), null,
                             outputListener, muteBreakpoints, listeners);
  }

  public BlockingQueue<DebuggerState> startDebugSessionWithListener(@Nullable String parameters) throws Exception {
    // Resolves to the (String, boolean, listeners) overload, so breakpoints stay active and no
    // extra listeners are added.
    return startDebugSession(parameters, false);
  }

  protected BlockingQueue<DebuggerState> startDebugSession(@NotNull RunnerAndConfigurationSettings settings,
                                                           @Nullable ExecutionTarget executionTarget,
                                                           @Nullable Consumer<Pair<String, Key>> outputListener,
                                                           boolean muteBreakpoints,
                                                           XDebugSessionListener... listeners) throws Exception {

    // Renames the run settings to the test name when one was given, so each session is labeled
    // after its test.
    if (myTestName != null) {
      settings.setName(myTestName);
    }

    // The state listener l is appended after the caller's listeners; the muted starter is chosen
    // when muteBreakpoints is true, and startNotify is requested because this path launches a new
    // process.
    return doStartDebugSession(outputListener, l -> myExecutionFixture.startRunDebug((CidrRunConfiguration<?, ?>)settings.getConfiguration(),
                                                                                     executionTarget,
                                                                                     true,
                                                                                     muteBreakpoints
                                                                                     ? myExecutionFixture.DEBUG_STARTER_MUTED_BREAKS
                                                                                     : myExecutionFixture.DEBUG_STARTER,
                                                                                     ArrayUtil.append(listeners, l)), true);
  }

  /**
   * Shared start sequence. Any previous session is disposed first (its process destroyed or kept
   * per myDestroyPreviousProcessOnStart), then a fresh state log and listener are built, session
   * settings are applied in a write action, and the starter launches the session with that
   * listener. Afterwards the process, its log, its driver and the optional output listener are
   * recorded, and the driver class is checked against the expected driver kind.
   */
  @NotNull
  private BlockingQueue<DebuggerState> doStartDebugSession(@Nullable Consumer<Pair<String, Key>> outputListener,
                                                           @NotNull ThrowableConvertor<XDebugSessionListener, XDebugSession, Exception> starter,
                                                           boolean startNotify) throws Exception {
    myExecutionFixture.disposeSession();
    disposeSession(myDestroyPreviousProcessOnStart);

    final ArrayDeque<DebuggerState> stateLog = new ArrayDeque<>();
    Pair<XDebugSessionListener, BlockingQueue<DebuggerState>> pair = createStateListener(stateLog);

    WriteAction.runAndWait(() -> {
      configureDebugSessionSettings();
    });

    // The starter must register the passed listener on the session; otherwise the returned queue
    // never receives any state.
    mySession = starter.convert(pair.first);
    myDebugProcess = (CidrDebugProcess)mySession.getDebugProcess();
    // Storing the log on the process lets destroyProcess find it later, even for processes kept in
    // myAllProcesses.
    myDebugProcess.putUserData(CidrDebuggingFixture.DEBUG_STATE_LOGS_KEY, stateLog);
    myDriver = myDebugProcess.getDriverInTests();
    final ProcessHandler handler = myDebugProcess.getProcessHandler();
    if (outputListener != null) {
      // Registered before startNotify below, so output produced once notification starts reaches
      // the consumer as (text, output type) pairs.
      handler.addProcessListener(new ProcessListener() {
        @Override
        public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
          outputListener.consume(Pair.create(event.getText(), outputType));
        }
      });
    }
    // Attach sessions pass false here and rely on the attach path to handle process notification.
    if (startNotify) handler.startNotify();
    myDriverKind.checkDriverClass(myDriver);
    return pair.second;
  }

  /*
   * should be invoked inside write action.
   */
  protected void configureDebugSessionSettings() {
  }

  /**
   * Delegates the rerun to the subclass hook and then checks that the driver of the current
   * process matches the expected driver kind.
   */
  public void startRerunDebugSession() {
    doStartRerunDebugSession();
    myDriverKind.checkDriverClass(myDebugProcess.getDriverInTests());
  }

  protected void doStartRerunDebugSession() {
    // Throws unless a subclass implements reruns.
    throw new UnsupportedOperationException();
  }

  public BlockingQueue<DebuggerState> attachDebugSession(Project project, @NotNull ProcessInfo processInfo) throws Exception {
    // Uses the shared start sequence but without startNotify, because attaching targets an already
    // running process.
    return doStartDebugSession(null, l -> doAttachDebugSession(project, processInfo, l), false);
  }

  protected XDebugSession doAttachDebugSession(Project project, ProcessInfo processInfo, XDebugSessionListener... listeners) throws ExecutionException {
    AtomicReference<XDebugSession> result = new AtomicReference<>(null);
    // The attach runs on the event dispatch thread via invokeAndWait; the Runnable cannot throw
    // checked exceptions, so ExecutionException is wrapped unchecked and the session is handed
    // back through the AtomicReference.
    ApplicationManager.getApplication().invokeAndWait(() -> {
      try {
        result.set(getLocalAttachDebugger(project).doAttachDebugSession(project, processInfo, null, listeners));
      }
      catch (ExecutionException e) {
        throw new RuntimeException(e);
      }
    });
    return result.get();
  }

  @NotNull
  protected CidrLocalAttachDebugger getLocalAttachDebugger(@NotNull Project project) {
    // Passes an identity command line configurator, so the command line is built but left
    // unchanged.
    return new CidrLocalAttachDebugger(createDriverConfiguration(cl -> cl));
  }

  public BlockingQueue<DebuggerState> createRemoteDebugSession(Project project, @NotNull CidrRemoteDebugParameters params,
                                                               XDebugSessionListener... listeners) throws Exception {
    // Same flow as a local start, including startNotify; the connection itself comes from
    // doConnectRemoteDebugSession, which throws until a subclass implements it.
    return doStartDebugSession(null, l -> doConnectRemoteDebugSession(project, params, ArrayUtil.append(listeners, l)), true);
  }

  @NotNull
  protected XDebugSession doConnectRemoteDebugSession(Project project,
                                                      CidrRemoteDebugParameters params,
                                                      XDebugSessionListener... listeners) throws Exception {
    throw new UnsupportedOperationException();
  }

  /**
   * Builds a listener that posts each pause, resume and stop twice: into a new unbounded queue
   * that tests consume with waitFor, and into the given log that destroyProcess drains. The two
   * stay independent, so taking from the queue leaves the log untouched.
   */
  public Pair<XDebugSessionListener, BlockingQueue<DebuggerState>> createStateListener(ArrayDeque<DebuggerState> stateLog) {
    BlockingQueue<DebuggerState> stateQueue = new LinkedBlockingQueue<>();
    XDebugSessionListener listener = new XDebugSessionListener() {
      @Override
      public void sessionPaused() {
        postState(DebuggerState.PAUSED);
      }

      @Override
      public void sessionResumed() {
        postState(DebuggerState.RESUMED);
      }

      @Override
      public void sessionStopped() {
        postState(DebuggerState.STOPPED);
      }

      private void postState(@NotNull DebuggerState state) {
        stateQueue.add(state);
        stateLog.add(state);
      }
    };
    return Pair.create(listener, stateQueue);
  }

  @NotNull
  public BlockingQueue<DebuggerState> spyOnSessionEvents() {
    Pair<XDebugSessionListener, BlockingQueue<DebuggerState>> pair = createStateListener(new ArrayDeque<>());
    mySession.addSessionListener(pair.first, myDisposable);
    return pair.second;
  }

  @Override
  public void waitForDebuggerAndSwingEvents() {
    // Waits until the driver has processed queued handler callbacks, then until pending Swing
    // events run; an interrupt during the Swing wait is ignored. Requires myDriver to be set.
    myDriver.waitHandlerProcessed();
    try {
      XDebuggerAssertions.waitForSwing();
    }
    catch (InterruptedException ignored) {
    }
  }

  public void checkStoppedOnBreakpoint(BlockingQueue<DebuggerState> state, VirtualFile file, int line) throws InterruptedException, IOException {
    checkStoppedOnBreakpoint(state, file, line, (long)TIMEOUT, null);
  }

  /**
   * Expects this exact sequence: PAUSED at the given file and line, optional extra checks, then
   * RESUMED and STOPPED after resuming, and finally an empty queue. The program must therefore
   * exit right after this one stop, or an assertion fails. A null timeout falls back to TIMEOUT.
   */
  public void checkStoppedOnBreakpoint(BlockingQueue<DebuggerState> state, VirtualFile file, int line, @Nullable Long timeout,
                                       @Nullable Consumer<? super XDebugSession> additionalChecks) throws InterruptedException, IOException {
    assertEquals(DebuggerState.PAUSED, waitFor(state, timeout));
    XDebuggerAssertions.assertCurrentPosition(mySession, file, line);
    if (additionalChecks != null) {
      additionalChecks.consume(mySession);
    }

    mySession.resume();
    assertEquals(DebuggerState.RESUMED, waitFor(state, timeout));
    assertEquals(DebuggerState.STOPPED, waitFor(state, timeout));
    assertEquals(0, state.size());
  }

  /**
   * Destroys the process and waits for it, reporting but not throwing if it does not stop. It then
   * disposes the mock run content descriptor in a write action (logging failures), disposes the
   * session, and empties the process's state log.
   */
  private static void destroyProcess(@NotNull CidrDebugProcess process) {
    ProcessHandler h = process.getProcessHandler();
    h.destroyProcess();
    if (!CidrExecutionFixture.waitFor(h)) {
      new Throwable("Cannot stop debugger process").printStackTrace();
    }
    XDebugSessionImpl session = (XDebugSessionImpl)process.getSession();
    try {
      RunContentDescriptor descriptor = session.getMockRunContentDescriptorIfInitialized();
      WriteAction.runAndWait(() -> {
        if (descriptor != null) {
          Disposer.dispose(descriptor);
        }
      });
    }
    catch (Exception e) {
      CidrDebuggerLog.LOG.warn("Failed to dispose run content descriptor", e);
    }
    XDebuggerAssertions.disposeDebugSession(session);

    ArrayDeque<DebuggerState> log = process.getUserData(CidrDebuggingFixture.DEBUG_STATE_LOGS_KEY);
    if (log != null) {
      // Polls entries up to and including the first STOPPED (or until empty), then clears the
      // rest, so the log always ends empty.
      DebuggerState s = !log.isEmpty() ? log.poll() : null;
      while (s != null && s != DebuggerState.STOPPED) {
        s = !log.isEmpty() ? log.poll() : null;
      }
      log.clear();
    }
  }

  /**
   * Waits on the current debug process when there is one, otherwise on whatever process the
   * execution fixture ran.
   */
  public boolean waitForProcessHandler() {
    if (myDebugProcess != null) {
      return CidrExecutionFixture.waitFor(myDebugProcess.getProcessHandler());
    }
    return myExecutionFixture.waitForProcessHandler();
  }

  /**
   * Destroys the current process or, with false, keeps it in myAllProcesses for tearDown. Before
   * the driver reference is dropped, its pending handler callbacks are waited for. mySession is
   * not reset here.
   */
  public void disposeSession(boolean destroyProcess) {
    if (myDebugProcess != null) {
      if (destroyProcess) {
        destroyProcess(myDebugProcess);
      }
      else {
        myAllProcesses.add(myDebugProcess);
      }
      myDebugProcess = null;
      if (myDriver != null) {
        myDriver.waitHandlerProcessed();
        myDriver = null;
      }
    }
  }

  @Override
  public void tearDown() {
    // Order matters: the current session goes first, then myDisposable detaches handlers and spy
    // listeners, and only then are the kept processes destroyed, breakpoints removed and the debug
    // profile undone.
    disposeSession(true);
    Disposer.dispose(myDisposable);

    for (CidrDebugProcess each : myAllProcesses) {
      destroyProcess(each);
    }
    myAllProcesses.clear();
    clearBreakpoints();
    resetDebugProfile();
    removeDebugProfileFixture();
    clearCurrentDebugProfileState();
  }

  /**
   * Breakpoint removal needs a project, so it is skipped when the project was never opened or is
   * already closed.
   */
  protected void clearBreakpoints() {
    CidrProjectFixture projectFixture = myExecutionFixture.getProjectFixture();
    if (projectFixture.isProjectOpened()) {
      Project project = projectFixture.getProject();
      XDebuggerAssertions.removeAllBreakpoints(project);
    }
  }

  /**
   * A filter returns a non-null result when an event matches and null when it does not; the result
   * may be the event itself or a value derived from it. PROBE mode is used by spies, isEvent and
   * probeEvent, and ASSERT mode by assertEvent, so a filter can run extra checks only when a test
   * asserts on an event.
   */
  public interface EventFilter<T, R> {
    @Nullable
    R apply(@NotNull T event, @NotNull Mode mode);

    enum Mode {PROBE, ASSERT}

    @NotNull
    default EventFilter<T, R> derive(@NotNull EventFilter<T, R> delegate) {
      return new EventFilter<T, R>() {
        @Nullable
        @Override
        public R apply(@NotNull T event, @NotNull Mode mode) {
          return delegate.apply(event, mode);
        }

        @Override
        public String toString() {
          return EventFilter.this + "***";
        }
      };
    }

    @NotNull
    @SuppressWarnings("UnusedReturnValue")
    default EventFilter<T, R> withPreAssert(@Nullable java.util.function.Consumer<T> preAssert) {
      if (preAssert != null) {
        return derive((event, mode) -> {
          if (mode == Mode.ASSERT) {
            preAssert.accept(event);
          }
          return this.apply(event, mode);
        });
      }
      //noinspection ConstantConditions,ConstantValue
      return this;
    }

    @SafeVarargs
    @NotNull
    static <T, R> EventFilter<T, R> anyOf(@NotNull EventFilter<? super T, ? extends R>... filters) {
      return new AnyOf<>(filters);
    }

    /**
     * Tries the filters in array order and returns the first non-null result; an empty array
     * matches nothing. The mode is passed to each filter unchanged, so pre-assert checks of
     * earlier filters run even when a later one matches.
     */
    class AnyOf<R, T> implements EventFilter<T, R> {
      @NotNull
      private final EventFilter<? super T, ? extends R>[] myFilters;

      public AnyOf(@NotNull EventFilter<? super T, ? extends R>... filters) {
        myFilters = filters;
      }

      @Nullable
      @Override
      public R apply(@NotNull T event, @NotNull Mode mode) {
        for (EventFilter<? super T, ? extends R> filter : myFilters) {
          R result = filter.apply(event, mode);
          if (result != null) {
            return result;
          }
        }
        return null;
      }

      @Override
      public String toString() {
        return Arrays.toString(myFilters);
      }
    }
  }

  /**
   * Each constant matches only itself: PAUSED.apply(PAUSED, mode) returns PAUSED, while
   * PAUSED.apply(STOPPED, mode) returns null, so a state can be passed directly to waitForEvent.
   */
  public enum DebuggerState implements EventFilter<DebuggerState, DebuggerState> {
    PAUSED, RESUMED, STOPPED;

    @Nullable
    @Override
    public DebuggerState apply(@NotNull DebuggerState state, @NotNull Mode mode) {
      return state == this ? state : null;
    }
  }

  /**
   * Stops any driver this fixture started earlier, optionally adds a handler, then builds a named
   * configuration and a new driver with output redirected to files, and starts its process
   * notification. A spy is always registered for logging. Only when eventFilter is non-null does
   * it get a queue, and that queue is returned; with a null filter nothing is queued and null is
   * returned.
   */
  @Contract("_, _, !null, _ -> !null; _, _, null, _ ->  null")
  public <T> BlockingQueue<? extends T> startDriver(@Nullable DebuggerDriver.Handler handler,
                                                    @Nullable com.intellij.util.Function.Mono<GeneralCommandLine> driverCommandLineConfigurator,
                                                    @Nullable EventFilter<DriverEvent, T> eventFilter,
                                                    @NotNull String debugProcessName) throws ExecutionException {
    stopDebugDriver();

    if (handler != null) {
      addDriverHandler(handler);
    }

    myDriverConfiguration = createDriverConfiguration(driverCommandLineConfigurator);
    myDriverConfiguration.setDebugProcessName(debugProcessName);
    myDriver = createDriver(myDriverConfiguration);
    myDriver.setRedirectOutputToFiles(true);
    myDriver.getProcessHandler().startNotify();
    isStarted = true;

    return spyOnDriverEvents((event, mode) -> {
      final T result = eventFilter == null ? null : eventFilter.apply(event, mode);
      // Logs each event with "●" if the filter matched or "○" if not, adding "▶▶▶ result" when the
      // filter mapped the event to a different object.
      CidrDebuggerLog.LOG.debug((result == null ? "○" : "●") + " " + event +
                                (result == null || result == event ? "" : " ▶▶▶ " + result));
      return result;
    }, eventFilter == null ? null : new LinkedBlockingQueue<>());
  }

  /**
   * Acts only on a driver started by startDriver. It asks the process to end and waits 3000 ms; if
   * it is still alive and the OS can kill it, it is killed forcibly and given 1000 ms more, with
   * warnings logged on each failure. Then handler callbacks are drained and the driver's recorded
   * errors are checked, which may throw.
   */
  public void stopDebugDriver() throws ExecutionException {
    if (myDriver != null && isStarted) {
      BaseProcessHandler<?> processHandler = myDriver.getProcessHandler();
      processHandler.destroyProcess();

      //Used kill as last resort
      if (!processHandler.waitFor(3000)) {
        CidrDebuggerLog.LOG.warn("cannot destroy driver process, killing...");
        Process process = processHandler.getProcess();
        if (OSProcessHandler.processCanBeKilledByOS(process)) {
          process.destroyForcibly();
          if (!processHandler.waitFor(1000)) {
            CidrDebuggerLog.LOG.warn("cannot kill driver process.");
          }
        }
      }

      isStarted = false;
      myDriver.waitHandlerProcessed();
      myDriver.checkErrors();
    }
  }

  @NotNull
  protected DebuggerDriver createDriver(@NotNull DebuggerDriverConfiguration configuration)
    throws ExecutionException {
    // The driver reports through the dispatcher's multicaster, so handlers added before or after
    // creation all receive its callbacks. Handler processing is started before the debugger
    // process is launched.
    final DebuggerDriver driver = configuration.createDriver(myDriverHandlerEventDispatcher.getMulticaster(), getArchitectureType());
    driver.startHandlerProcessing();
    driver.startDebuggerProcess();
    return driver;
  }

  public void addDriverHandler(@NotNull DebuggerDriver.Handler handler) {
    // Handlers live until myDisposable is disposed in tearDown; they are not removed when a driver
    // stops, so they keep receiving events from later drivers in the same test.
    myDriverHandlerEventDispatcher.addListener(handler, myDisposable);
  }

  @NotNull
  public <T> BlockingQueue<T> spyOnDriverEvents(@NotNull EventFilter <DriverEvent, T> eventFilter) {
    return spyOnDriverEvents(eventFilter, new LinkedBlockingQueue<>());
  }

  /**
   * Registers a handler that wraps each driver callback in a DriverEvent of the matching kind and
   * applies the filter in PROBE mode; non-null results are added to the queue when one is given.
   * Attach and connect both map to DEBUGGER_ATTACHED, detach and disconnect both to
   * DEBUGGER_DETACHED, and the exit code of handleExited is dropped.
   */
  @Contract("_, !null -> !null; _,  null ->  null")
  protected <T> BlockingQueue<T> spyOnDriverEvents(@NotNull EventFilter <DriverEvent, T> eventFilter,
                                                   @Nullable BlockingQueue<T> result) {
    addDriverHandler(new NullHandler() {
      private void handleDriverEvent(@NotNull DriverEvent event) {
        T apply = eventFilter.apply(event, EventFilter.Mode.PROBE);
        if (apply != null && result != null) {
          result.add(apply);
        }
      }

      @Override
      public void handleRunning() {
        handleDriverEvent(new DriverEvent(DriverEvent.Kind.RUNNING));
      }

      @Override
      public void handleTargetTerminated(@NotNull DebuggerDriver.ExitStatus exitStatus) {
        handleDriverEvent(new DriverFinishedEvent(DriverEvent.Kind.FINISHED, exitStatus));
      }

      @Override
      public void handleBreakpoint(@NotNull DebuggerDriver.StopPlace stopPlace, int breakpointNumber) {
        handleDriverEvent(new DriverCodepointEvent(DriverEvent.Kind.BREAKPOINT, stopPlace, breakpointNumber));
      }

      @Override
      public void handleWatchpoint(@NotNull DebuggerDriver.StopPlace stopPlace, int watchpointNumber) {
        handleDriverEvent(new DriverCodepointEvent(DriverEvent.Kind.WATCHPOINT, stopPlace, watchpointNumber));
      }

      @Override
      public void handleSignal(@NotNull DebuggerDriver.StopPlace stopPlace, @NotNull String signal, @NotNull String meaning) {
        handleDriverEvent(new DriverSuspendEvent(DriverEvent.Kind.SIGNAL, stopPlace, signal, meaning));
      }

      @Override
      public void handleException(@NotNull DebuggerDriver.StopPlace stopPlace,
                                  @NotNull Address exceptionAddress,
                                  @Nullable String exceptionFile,
                                  @Nullable DebuggerSourceFileHash exceptionHash,
                                  int exceptionLine,
                                  @NotNull String description) {
        handleDriverEvent(new DriverExceptionEvent(DriverEvent.Kind.EXCEPTION, stopPlace, description,
                                                   exceptionAddress, exceptionFile, exceptionHash, exceptionLine));
      }

      @Override
      public void handleInterrupted(@NotNull DebuggerDriver.StopPlace stopPlace) {
        handleDriverEvent(new DriverSuspendEvent(DriverEvent.Kind.INTERRUPTED, stopPlace));
      }

      @Override
      public void handleExited(int code) {
        handleDriverEvent(new DriverEvent(DriverEvent.Kind.DEBUGGER_EXITED));
      }

      @Override
      public void handleAttached(int pid) {
        handleDriverEvent(new DriverEvent(DriverEvent.Kind.DEBUGGER_ATTACHED));
      }

      @Override
      public void handleConnected(@NotNull String connection) {
        handleDriverEvent(new DriverEvent(DriverEvent.Kind.DEBUGGER_ATTACHED));
      }

      @Override
      public void handleDetached() {
        handleDriverEvent(new DriverEvent(DriverEvent.Kind.DEBUGGER_DETACHED));
      }

      @Override
      public void handleDisconnected() {
        handleDriverEvent(new DriverEvent(DriverEvent.Kind.DEBUGGER_DETACHED));
      }

      @Override
      public void handleBreakpointUpdated(@NotNull LLBreakpoint breakpoint) {
        handleDriverEvent(new DriverBreakpointChangedEvent(DriverEvent.Kind.BREAKPOINT_UPDATED, breakpoint));
      }
    });
    return result;
  }

  @NotNull
  public BlockingQueue<String> spyOnOutputLines() {
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    final StringBuilder line = new StringBuilder();
    addDriverHandler(new NullHandler() {
      @Override
      public void handleDebuggerOutput(@NotNull String text, @NotNull Key type) {
        // The lookbehind split keeps the newline on each piece, and limit -1 keeps a trailing
        // empty piece. Example: with "ab" pending and text "c\nd\ne", split gives ["c\n", "d\n",
        // "e"]; the queue receives "abc\n" and "d\n", and "e" stays pending. Text "\n" yields
        // ["\n", ""], emitting the pending text plus "\n" and leaving nothing pending.
        final String[] split = text.split("(?<=\\n)", -1);
        assert split.length > 0;
        if (split.length > 1) {
          split[0] = line.append(split[0]).toString();
          line.setLength(0);
          lines.addAll(Arrays.asList(split).subList(0, split.length - 1));
        }
        line.append(split[split.length - 1]);
      }
    });
    return lines;
  }

  /**
   * Waits for the driver and Swing first so recent output has reached the view. Terminal consoles
   * are read through their widget; any other console is cast to ConsoleViewImpl, so other view
   * types cause a ClassCastException.
   */
  public String getConsoleText(ConsoleView consoleView) {
    waitForDebuggerAndSwingEvents();
    if (consoleView instanceof TerminalExecutionConsole) {
      return ((TerminalExecutionConsole)consoleView).getTerminalWidget().getText();
    }
    return XDebuggerTestUtil.getConsoleText((ConsoleViewImpl)consoleView);
  }

  public String getConsoleText() {
    return getConsoleText(mySession.getConsoleView());
  }

  public void assertConsoleTextMatches(@RegExp String pattern) {
    // DOTALL lets "." cross line breaks; the pattern must match the whole console text, not just a
    // part of it.
    assertConsoleTextMatches(pattern, Pattern.DOTALL);
  }

  public void assertConsoleTextMatches(@RegExp String pattern, @JdkConstants.PatternFlags int flags) {
    assertThat(getConsoleText()).matches(Pattern.compile(pattern, flags));
  }

  public void assertConsoleTextEndsWith(String text) {
    String consoleText = getConsoleText();
    // The console text itself is used as the failure message, so a failing test prints what was
    // actually shown.
    assertTrue(consoleText, consoleText.endsWith(text));
  }

  public String getDebuggerConsoleText() {
    // Reads the debugger's own console of the current process rather than the program's console.
    return getConsoleText(myDebugProcess.getDebuggerConsole());
  }

  public void assertDebuggerConsoleTextMatches(@RegExp String pattern) {
    assertDebuggerConsoleTextMatches(pattern, Pattern.DOTALL);
  }

  public void assertDebuggerConsoleTextMatches(@RegExp String pattern, @JdkConstants.PatternFlags int flags) {
    assertThat(getDebuggerConsoleText()).matches(Pattern.compile(pattern, flags));
  }

  public List<XStackFrame> collectFrames() {
    return XDebuggerTestUtil.collectFrames(getSession());
  }

  public List<XStackFrame> collectFrames(@Nullable XExecutionStack stack) {
    return XDebuggerTestUtil.collectFrames(stack, getSession());
  }

  /**
   * Asserts that a frame whose function is exactly "main" exists and returns the first such frame.
   */
  protected XStackFrame getMainFunctionFrame(List<XStackFrame> frames) {
    return findMainFunctionFrame(frames, true);
  }

  @Contract("_, true -> !null")
  protected CidrStackFrame findMainFunctionFrame(List<XStackFrame> frames, boolean makeAssertion) {
    return findFrame(frames, "main", makeAssertion);
  }

  @NotNull
  public CidrStackFrame findFrame(List<XStackFrame> frames, String functionName) {
    return findFrame(frames, functionName, true);
  }

  @NotNull
  public CidrStackFrame findFrameMatching(List<XStackFrame> frames, @RegExp String functionName) {
    return findFrameMatching(frames, functionName, true);
  }

  /**
   * Returns the first frame, in list order, whose whole function name matches the regex. Every
   * frame must be a CidrStackFrame or the cast fails. If none matches, the test fails listing all
   * frames, or null is returned when makeAssertion is false.
   */
  @Contract("_, _, true -> !null")
  public CidrStackFrame findFrameMatching(@NotNull List<XStackFrame> frames, @RegExp String functionName, boolean makeAssertion) {
    for (XStackFrame eachFrame : frames) {
      LLFrame frame = ((CidrStackFrame)eachFrame).getFrame();
      if (frame.getFunction().matches(functionName)) {
        return (CidrStackFrame)eachFrame;
      }
    }
    if (makeAssertion) {
      fail("'" + functionName + "' frame not found among:\n" + StringUtil.join(frames, "\n"));
    }
    return null;
  }

  /**
   * Same search as findFrameMatching but by exact string equality of the function name.
   */
  @Contract("_, _, true -> !null")
  public CidrStackFrame findFrame(@NotNull List<XStackFrame> frames, String functionName, boolean makeAssertion) {
    for (XStackFrame eachFrame : frames) {
      LLFrame frame = ((CidrStackFrame)eachFrame).getFrame();
      if (functionName.equals(frame.getFunction())) {
        return (CidrStackFrame)eachFrame;
      }
    }
    if (makeAssertion) {
      fail("'" + functionName + "' frame not found among:\n" + StringUtil.join(frames, "\n"));
    }
    return null;
  }

  /**
   * Expects collecting children of the frame to fail with exactly this message. Register values
   * are filtered out first, so the assertion means no variables besides registers were produced.
   */
  public static void assertVarCollectingError(XStackFrame frame, String expectedError) {
    Pair<List<XValue>, String> result = XDebuggerAssertions.collectChildrenWithError(frame);
    assertEquals(expectedError, result.second);
    List<XValue> frameVars = ContainerUtil.filter(result.first, it -> !(it instanceof CidrRegistersValue));
    assertEmpty(frameVars);
  }

  public static void assertFramePresentationMatches(XStackFrame stackFrame, @Nullable @RegExp String expected) {
    // The whole presentation string must match; the nullable pattern is passed straight to
    // assertj.
    assertThat(computeFramePresentation(stackFrame)).matches(expected);
  }

  public @NotNull static String computeFramePresentation(XStackFrame stackFrame) {
    return XDebuggerAssertions.getFramePresentation(stackFrame);
  }

  public static void assertBreakpoint(LLBreakpoint b, int id, String file, int line) {
    assertBreakpoint(b, id, file, line, null);
  }

  /**
   * Relies on LLBreakpoint equality against a breakpoint built from the expected id, file, line
   * and condition.
   */
  protected static void assertBreakpoint(LLBreakpoint b, int id, String file, int line, @Nullable String condition) {
    assertEquals(new LLBreakpoint(id, file, line, condition), b);
  }

  /**
   * These overloads compare a location's id, address or file location; the variants taking file
   * and line build a FileLocation from them.
   */
  protected static void assertBreakpointLocation(@NotNull LLBreakpointLocation location, @NotNull String id, @NotNull Address address) {
    assertEquals(location.getId(), id);
    assertEquals(location.getAddress(), address);
  }

  protected static void assertBreakpointLocation(@NotNull LLBreakpointLocation location, @NotNull String id, @NotNull FileLocation fileLocation) {
    assertEquals(location.getId(), id);
    assertEquals(location.getFileLocation(), fileLocation);
  }

  protected static void assertBreakpointLocation(@NotNull LLBreakpointLocation location, @NotNull FileLocation fileLocation) {
    assertEquals(location.getFileLocation(), fileLocation);
  }

  protected static void assertBreakpointLocation(@NotNull LLBreakpointLocation location, @NotNull String id, @NotNull String file, int line) {
    assertBreakpointLocation(location, id, new FileLocation(file, line));
  }

  public static void assertBreakpointLocation(@NotNull LLBreakpointLocation location, @NotNull String file, int line) {
    assertBreakpointLocation(location, new FileLocation(file, line));
  }

  /**
   * Checks the exact list size and the flag that tells whether the driver truncated the result.
   */
  public static void assertResultList(DebuggerDriver.@NotNull ResultList<?> result, int expectedSize, boolean hasMore) {
    assertSize(expectedSize, result.list);
    assertEquals(hasMore, result.hasMore);
  }

  /**
   * Bounds are inclusive: min 2 and max 4 accept sizes 2, 3 and 4; the failure message shows the
   * actual size.
   */
  public static void assertResultList(DebuggerDriver.@NotNull ResultList<?> result, int expectedSizeMin, int expectedSizeMax, boolean hasMore) {
    final int size = result.list.size();
    TestCase.assertTrue("Size : " + size, size >= expectedSizeMin && size <= expectedSizeMax);
    assertEquals(hasMore, result.hasMore);
  }

  /**
   * Each null expectation is skipped, and the value data is fetched once for all checks. The
   * numeric branch is chosen by the expected type argument, not by the value's real type: with
   * type "float", "3.14" versus an actual "3.1404" passes within 0.001, while a null type always
   * falls back to exact string comparison. isStruct compares against the CLASS_STRUCT type class.
   */
  public static void assertLLValue(@NotNull DebuggerDriver driver,
                                   @NotNull LLValue val,
                                   @Nullable String name, @Nullable String type,
                                   @Nullable String value,
                                   @Nullable Boolean mayHaveChildren,
                                   @Nullable Ref<Integer> childrenCount,
                                   @Nullable Boolean isStruct) throws DebuggerCommandException, ExecutionException {
    LLValueData data = driver.getData(val);
    String message = val + " = " + String.valueOf(data);

    if (name != null) {
      assertEquals(message, name, val.getName());
    }
    if (type != null) {
      assertEquals(message, type, val.getType());
    }
    if (mayHaveChildren != null) {
      assertEquals(message, mayHaveChildren, data.mayHaveChildren());
    }
    if (childrenCount != null) {
      // The expected count is unwrapped from the Ref and compared with a separate driver query, so
      // this check costs an extra round trip to the debugger.
      assertEquals(message, childrenCount.get(), driver.getChildrenCount(val));
    }
    if (isStruct != null) {
      assertEquals(message, isStruct, val.getTypeClass() == LLValue.TypeClass.CLASS_STRUCT);
    }
    if (value != null) {
      if ("float".equals(type)) {
        final float expected = Float.parseFloat(value);
        final float actual = Float.parseFloat(data.getValue());
        assertEquals(message, expected, actual, EPSF);
      }
      else if ("double".equals(type)) {
        final double expected = Double.parseDouble(value);
        final double actual = Double.parseDouble(data.getValue());
        assertEquals(message, expected, actual, EPSD);
      }
      else {
        assertEquals(message, value, data.getValue());
      }
    }
  }

  /**
   * Compares the presentable form, which can differ from the raw value that assertLLValue checks.
   */
  public static void assertLLValuePresentableValue(@NotNull DebuggerDriver driver, @NotNull LLValue val, @NotNull String expected)
    throws Exception {
    LLValueData data = driver.getData(val);
    String message = val + " = " + String.valueOf(data);
    assertEquals(message, expected, data.getPresentableValue());
  }

  public static void assertLLValuePresentableValueMatches(@NotNull DebuggerDriver driver,
                                                          @NotNull LLValue val,
                                                          @NotNull @RegExp String expectedPattern)
    throws Exception {
    LLValueData data = driver.getData(val);
    String message = val + " = " + String.valueOf(data);
    // String.matches requires the whole presentable value to match the pattern, not just a
    // substring.
    assertTrue("Expected pattern: " + expectedPattern + " Actual value: " + message,
               data.getPresentableValue().matches(expectedPattern));
  }

  /**
   * Wraps the count in a Ref and leaves isStruct unchecked.
   */
  public static void assertLLValue(@NotNull DebuggerDriver driver, @NotNull LLValue val, @Nullable String name,
                                   @Nullable String type, @Nullable String value, @Nullable Boolean mayHaveChildren,
                                   int childrenCount) throws Exception {
    assertLLValue(driver, val, name, type, value, mayHaveChildren, Ref.create(childrenCount));
  }

  public static void assertLLValue(@NotNull DebuggerDriver driver,
                                   @NotNull LLValue val,
                                   @Nullable String name,
                                   @Nullable String type,
                                   @Nullable String value,
                                   @Nullable Boolean mayHaveChildren,
                                   @Nullable Ref<Integer> childrenCount) throws Exception {
    assertLLValue(driver, val, name, type, value, mayHaveChildren, childrenCount, null);
  }

  public static void assertLLValue(@NotNull DebuggerDriver driver, @NotNull LLValue val, @Nullable String name,
                                   @Nullable String type, @Nullable String value, @Nullable Boolean mayHaveChildren,
                                   int childrenCount, boolean isStruct) throws Exception {
    // Same as the full form, with the child count and struct flag both required.
    assertLLValue(driver, val, name, type, value, mayHaveChildren, Ref.create(childrenCount), isStruct);
  }

  /**
   * Names must appear in exactly this order with nothing extra, and hasMore must equal the
   * driver's truncation flag.
   */
  public static void assertLLValues(DebuggerDriver.@NotNull ResultList<LLValue> childrenResult, boolean hasMore, String... expectedNames) {
    assertOrderedEquals(map(childrenResult.list, value -> value.getName()), expectedNames);
    assertEquals(hasMore, childrenResult.hasMore);
  }

  public static void assertUnorderedLLValues(DebuggerDriver.@NotNull ResultList<LLValue> childrenResult, boolean hasMore, String... expectedNames) {
    assertUnorderedLLValues(childrenResult.list, expectedNames);
    assertEquals(hasMore, childrenResult.hasMore);
  }

  /**
   * Compares names as collections regardless of order, so ["b", "a"] equals expected ["a", "b"].
   */
  public static void assertUnorderedLLValues(List<LLValue> list, String... expectedNames) {
    assertSameElements(map(list, value -> value.getName()), expectedNames);
  }

  public Pair<XValue, String> evaluate(String expression) {
    // Uses EVAL_TIMEOUT rather than TIMEOUT; returns the value together with an error message from
    // the evaluation.
    return XDebuggerTestUtil.evaluate(getSession(), expression, EVAL_TIMEOUT);
  }

  @NotNull
  public static XValue findVar(Collection<XValue> vars, String name) {
    return XDebuggerTestUtil.findVar(vars, name);
  }

  /**
   * Null expectations are skipped. The function name must match funcPattern as a whole-string
   * regex, and the program counter must be present or absent exactly as hasProgramCounter says.
   */
  public void assertFrame(@NotNull LLFrame frame, @Nullable Integer frameNum, @Nullable String fileName, @Nullable Integer lineNum,
                          @RegExp @Nullable String funcPattern, boolean hasProgramCounter) {
    String message = frame.toString();
    if (frameNum != null) assertEquals("Invalid frame number for " + message, frameNum.intValue(), frame.getIndex());
    if (fileName != null) {
      assertEquals("Invalid file name for " + message, fileName, frame.getFile());
    }
    if (lineNum != null) assertEquals("Invalid line for " + message, lineNum.intValue(), frame.getLine());
    assertFunctionName("Invalid frame func name  for " + message, frame.getFunction(), funcPattern);
    if (hasProgramCounter) {
      assertFalse("Missing program counter for " + message, frame.getProgramCounter().isNull());
    }
    else {
      assertTrue("Program counter should not be specified for " + message, frame.getProgramCounter().isNull());
    }
  }

  /**
   * Checks nothing when the pattern is null; otherwise the whole name must match, and the message
   * shows both pattern and actual name.
   */
  public void assertFunctionName(@NotNull String message, @Nullable String funcName, @RegExp @Nullable String funcPattern) {
    if (funcPattern != null) {
      assertTrue(message + "\nExpected: " + funcPattern + "\nActual: " + funcName + "\n", funcName.matches(funcPattern));
    }
  }

  public List<XExecutionStack> collectThreads() {
    return XDebuggerTestUtil.collectThreads(getSession());
  }

  /**
   * Each candidate's frames are collected in order to find "main", so this walks every thread's
   * stack until one qualifies.
   */
  @NotNull
  public XExecutionStack getMainThread(List<XExecutionStack> threads) {
    // Off macOS, where threads carry no main-thread label, the thread that has a main frame is
    // taken; after that, a display name containing the Apple main-thread label is tried.
    if (!SystemInfo.isMac) {
      for (XExecutionStack each : threads) {
        if (findMainFunctionFrame(collectFrames(each), false) != null) {
          return each;
        }
      }
    }

    for (XExecutionStack each : threads) {
      if (each.getDisplayName().contains("com.apple.main-thread")) {
        return each;
      }
    }
    fail("Main thread not found in " + threads);
    // fail always throws an AssertionError, so this line is never reached and only satisfies the
    // compiler's need for a return.
    throw new RuntimeException();
  }

  @Nullable
  public static LLValue findVariable(String name, @NotNull Collection<LLValue> vars) {
    for (LLValue each : vars) {
      if (name.equals(each.getName())) {
        return each;
      }
    }
    return null;
  }

  /**
   * These overloads delegate to the execution fixture, with TIMEOUT as the default; callers in
   * this file treat a null result from a queue wait as a timeout.
   */
  public static <T> T waitFor(BlockingQueue<T> q) throws InterruptedException {
    return CidrExecutionFixture.waitFor(q, TIMEOUT);
  }

  public static <T> T waitFor(BlockingQueue<T> q, Long timeout) throws InterruptedException {
    // A null boxed timeout means the default TIMEOUT; the primitive overload below always uses the
    // given value.
    return timeout == null ? CidrExecutionFixture.waitFor(q, TIMEOUT) : CidrExecutionFixture.waitFor(q, timeout);
  }

  public static <T> T waitFor(BlockingQueue<T> q, long timeout) throws InterruptedException {
    return CidrExecutionFixture.waitFor(q, timeout);
  }

  public static <T> T waitFor(FutureResult<T> f) throws InterruptedException {
    return CidrExecutionFixture.waitFor(f, TIMEOUT);
  }

  public static boolean waitFor(Semaphore s) throws InterruptedException {
    return CidrExecutionFixture.waitFor(s, TIMEOUT);
  }

  public static boolean waitFor(Semaphore s, long timeout) throws InterruptedException {
    return CidrExecutionFixture.waitFor(s, timeout);
  }

  public static <T> T waitFor(FutureResult<T> f, long timeout) throws InterruptedException {
    return CidrExecutionFixture.waitFor(f, timeout);
  }

  public static boolean waitFor(ProcessHandler p) {
    return CidrExecutionFixture.waitFor(p, TIMEOUT);
  }

  public static boolean waitFor(ProcessHandler p, long timeout) {
    return CidrExecutionFixture.waitFor(p, timeout);
  }

  @NotNull
  public static String waitOrDrainUntilLine(@NotNull BlockingQueue<String> lines, @NotNull Pattern pattern) throws InterruptedException {
    return waitOrDrainUntilLine(lines, pattern, TIMEOUT);
  }

  /**
   * Discards lines until one matches the pattern as a whole, and each wait gets the full timeout,
   * so the total wait can exceed it. Lines from spyOnOutputLines keep their trailing "\n", so a
   * pattern such as "ready" will not match "ready\n" unless it also allows the newline.
   */
  @NotNull
  public static String waitOrDrainUntilLine(@NotNull BlockingQueue<String> lines, @NotNull Pattern pattern, int timeout)
    throws InterruptedException {
    String line;
    do {
      line = waitFor(lines, timeout);
      if (line == null) {
        throw new TimeoutAssertionFailedError("Timeout (" + timeout + " ms) while waiting for line matching: " + pattern);
      }
    } while (!pattern.matcher(line).matches());
    return line;
  }

  @NotNull
  public static <T, R> R waitForEvent(@NotNull BlockingQueue<? extends T> events, @NotNull EventFilter<T, R> eventFilter) throws InterruptedException {
    return waitForEvent(events, eventFilter, TIMEOUT);
  }

  /**
   * Takes exactly the next event and asserts it matches; a non-matching event fails the test
   * instead of being skipped. The timeout message includes the filter's text.
   */
  @NotNull
  public static <T, R> R waitForEvent(@NotNull BlockingQueue<? extends T> events, @NotNull EventFilter<T, R> eventFilter, long timeout) throws InterruptedException {
    T event = waitFor(events, timeout);
    if (event == null) {
      throw new TimeoutAssertionFailedError("Timeout (" + timeout + " ms) while waiting for event: " + eventFilter);
    }
    return assertEvent(event, eventFilter);
  }

  @NotNull
  public static <T, R> R assertEvent(@NotNull T event, @NotNull EventFilter<T, R> eventFilter) {
    // ASSERT mode lets filters built with withPreAssert run their extra checks here.
    R result = eventFilter.apply(event, EventFilter.Mode.ASSERT);
    if (result == null) {
      TestCase.fail("Expected " + eventFilter + ": got " + event);
    }
    return result;
  }

  public static <T> void assertNoMoreEvents(@NotNull BlockingQueue<T> events) throws InterruptedException {
    assertNoMoreEvents(events, CHECK_NO_EVENT_DELAY);
  }

  /**
   * Waits the given delay for one more event; the failure message names the queue by the type of
   * the stray event, such as "lines" for strings or "driver events" for DriverEvent.
   */
  public static <T> void assertNoMoreEvents(@NotNull BlockingQueue<T> events, long delay) throws InterruptedException {
    T event = waitFor(events, delay);
    String classStr =
      event instanceof String ? "lines" : event instanceof DriverEvent ? "driver events": event instanceof DebuggerState ? "session events" : "events";
    TestCase.assertNull("No more " + classStr + " expected", event);
  }

  public static <T> boolean isEvent(@NotNull T event, @NotNull EventFilter<T, ?> eventFilter) {
    // PROBE mode, so pre-assert checks are skipped and nothing fails.
    return eventFilter.apply(event, EventFilter.Mode.PROBE) != null;
  }

  public static <T, R> boolean probeEvent(@NotNull T event, @NotNull EventFilter<T, R> eventFilter, @NotNull Predicate<R> predicate) {
    // The predicate runs only on a matched result, so it never sees null.
    R r = eventFilter.apply(event, EventFilter.Mode.PROBE);
    return r != null && predicate.test(r);
  }

  /**
   * Hook that returns the state unchanged; subclasses may substitute a different filter for a
   * given expected state.
   */
  @NotNull
  public EventFilter<DebuggerState, DebuggerState> fixupDebuggerStateFilter(@NotNull DebuggerState debuggerState) {
    return debuggerState;
  }

  @NotNull
  public <T extends DriverEvent> EventFilter<DriverEvent, T> fixupDriverEventFilter(@NotNull DriverEvent.Kind<T> eventKind) {
    return eventKind;
  }

  @NotNull
  public EventFilter<DriverEvent, DriverEvent> targetExecutionCheckpointEvents() {
    return EventFilter.anyOf(
      DriverEvent.Kind.FINISHED,
      DriverEvent.Kind.BREAKPOINT,
      DriverEvent.Kind.WATCHPOINT,
      DriverEvent.Kind.SIGNAL,
      DriverEvent.Kind.EXCEPTION,
      DriverEvent.Kind.INTERRUPTED
    );
  }

  /**
   * Base event built from a driver callback; name defaults to the kind's name when none is given.
   */
  public static class DriverEvent {
    @NotNull
    private final Kind<?> myKind;
    @NotNull
    public final String name;
    @Nullable
    public final String description;

    public DriverEvent(@NotNull Kind<?> kind) {
      this(kind, null, null);
    }

    public DriverEvent(@NotNull Kind<?> kind, @Nullable String name, @Nullable String description) {
      myKind = kind;
      this.name = notNull(name, kind.name);
      this.description = description;
    }

    @Override
    public String toString() {
      // Only a non-default name and the description appear in the parentheses. Example: kind
      // BREAKPOINT with default name and no description prints "BREAKPOINT", while name "foo" and
      // description "bar" print "BREAKPOINT (foo:  @bar)".
      String info = StringUtil.join(ContainerUtil.packNullables(
        name.equals(myKind.name) ? null : name,
        description == null ? null : " @" + description), ": ");
      return myKind + (info.isEmpty() ? "" : " (" + info + ")");
    }

    /**
     * A kind matches by identity, so only events created with that exact constant match; a new
     * Kind with the same name matches nothing emitted by the spy. The unchecked cast to T relies
     * on events being built with kinds whose type argument fits their class, which the subclass
     * constructors' kind parameters enforce.
     */
    public static class Kind<T extends DriverEvent> implements EventFilter<DriverEvent, T> {
      public static final Kind<DriverEvent> RUNNING = new Kind<>("RUNNING");
      public static final Kind<DriverFinishedEvent> FINISHED = new Kind<>("FINISHED");
      public static final Kind<DriverCodepointEvent> BREAKPOINT = new Kind<>("BREAKPOINT");
      public static final Kind<DriverCodepointEvent> WATCHPOINT = new Kind<>("WATCHPOINT");
      public static final Kind<DriverSuspendEvent> SIGNAL = new Kind<>("SIGNAL");
      public static final Kind<DriverExceptionEvent> EXCEPTION = new Kind<>("EXCEPTION");
      public static final Kind<DriverSuspendEvent> INTERRUPTED = new Kind<>("INTERRUPTED");
      public static final Kind<DriverEvent> DEBUGGER_ATTACHED = new Kind<>("DEBUGGER_ATTACHED");
      public static final Kind<DriverEvent> DEBUGGER_DETACHED = new Kind<>("DEBUGGER_DETACHED");
      public static final Kind<DriverEvent> DEBUGGER_EXITED = new Kind<>("DEBUGGER_EXITED");
      public static final Kind<DriverBreakpointChangedEvent> BREAKPOINT_UPDATED = new Kind<>("BREAKPOINT_UPDATED");

      @NotNull
      private final String name;

      public Kind(@NotNull String name) {
        this.name = name;
      }

      @Override
      @Nullable
      public T apply(@NotNull DriverEvent event, @NotNull Mode mode) {
        //noinspection unchecked
        return event.myKind == this ? (T)event : null;
      }

      @Override
      public String toString() {
        return name;
      }
    }
  }

  /**
   * Event for a stop of the target, carrying where it stopped; signal events also carry the signal
   * as name and its meaning as description.
   */
  public static class DriverSuspendEvent extends DriverEvent {
    @NotNull public final DebuggerDriver.StopPlace
      stopPlace;

    public DriverSuspendEvent(@NotNull Kind<? extends DriverSuspendEvent> kind, @NotNull DebuggerDriver.StopPlace stopPlace) {
      this(kind, stopPlace, null, null);
    }

    public DriverSuspendEvent(@NotNull Kind<? extends DriverSuspendEvent> kind, @NotNull DebuggerDriver.StopPlace stopPlace,
                              @Nullable String name, @Nullable String description) {
      super(kind, name, description);
      this.stopPlace = stopPlace;
    }

    @Override
    public String toString() {
      // Appends the stop place after "@", for example "SIGNAL (SIGSEGV:  @meaning)@place".
      return super.toString() + "@" + stopPlace;
    }
  }

  /**
   * Exception stop carrying the exception's address, source file, file hash and line as reported
   * by the driver; the description comes from the driver's message.
   */
  public static class DriverExceptionEvent extends DriverSuspendEvent {
    @Nullable public final Address exceptionAddress;
    @Nullable public final String exceptionFile;
    @Nullable public final DebuggerSourceFileHash exceptionHash;
    public final int exceptionLine;

    public DriverExceptionEvent(@NotNull Kind<? extends DriverExceptionEvent> kind, @NotNull DebuggerDriver.StopPlace stopPlace, @Nullable String description,
                                @Nullable Address exceptionAddress, @Nullable String exceptionFile, @Nullable DebuggerSourceFileHash exceptionHash, int exceptionLine) {
      super(kind, stopPlace, null, description);
      this.exceptionAddress = exceptionAddress;
      this.exceptionFile = exceptionFile;
      this.exceptionHash = exceptionHash;
      this.exceptionLine = exceptionLine;
    }
  }

  /**
   * Breakpoint or watchpoint stop; number is the codepoint number the driver reported.
   */
  public static class DriverCodepointEvent extends DriverSuspendEvent {
    public final int number;

    public DriverCodepointEvent(@NotNull Kind<? extends DriverCodepointEvent> kind, @NotNull DebuggerDriver.StopPlace stopPlace, int number) {
      super(kind, stopPlace);
      this.number = number;
    }
  }

  /**
   * Reports a breakpoint the driver changed; toString appends the breakpoint after a colon.
   */
  public static class DriverBreakpointChangedEvent extends DriverEvent {
    @NotNull
    public final LLBreakpoint breakpoint;

    public DriverBreakpointChangedEvent(@NotNull Kind<? extends DriverBreakpointChangedEvent> kind, @NotNull LLBreakpoint breakpoint) {
      super(kind);
      this.breakpoint = breakpoint;
    }

    @Override
    public String toString() {
      return super.toString() + ": " + breakpoint;
    }
  }

  /**
   * Target termination; the exit status description becomes the event description, so it shows in
   * toString.
   */
  public static class DriverFinishedEvent extends DriverEvent {
    @NotNull
    public final DebuggerDriver.ExitStatus exitStatus;

    public DriverFinishedEvent(@NotNull Kind<?> kind, @NotNull DebuggerDriver.ExitStatus exitStatus) {
      super(kind, null, exitStatus.description);
      this.exitStatus = exitStatus;
    }
  }

  /**
   * Default returns null, which makes setupDebugProfile skip profile creation; subclasses return a
   * profile type id with settings, and may tie extra resources to the given disposable, which is
   * myDisposable.
   */
  public @Nullable Pair<String, BaseState> getDebugProfileInfo(@NotNull Disposable parentDisposable) {
    return null;
  }
}
