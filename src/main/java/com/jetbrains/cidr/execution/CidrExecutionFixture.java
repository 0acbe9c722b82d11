package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import com.intellij.util.concurrency.FutureResult;
import com.intellij.util.system.CpuArch;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceImpl;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds and runs the targets of the project fixture's project. A target is the project's configuration of that name:
 * {@link #buildIfNeeded} compiles its sources with debug info into an executable under the project's build folder, and
 * {@link #startRunDebug} runs a run configuration of it in a debug session, under a driver made by the configuration
 * that the debugging fixture hands in.
 */
public class CidrExecutionFixture<PROJECT_FIXTURE extends CidrProjectFixture<?>> {
  /** How long the waits without a timeout of their own wait, in milliseconds. */
  public static final long TIMEOUT = 25000;

  /** Starts a session with the project's breakpoints set. */
  public static final Starter DEBUG_STARTER = new Starter(false);
  /** Starts a session with the project's breakpoints muted. */
  public static final Starter DEBUG_STARTER_MUTED_BREAKS = new Starter(true);

  @NotNull protected final PROJECT_FIXTURE myProjectFixture;
  /**
   * Null until initTargetAndConfiguration. Building, paths and run configurations all need it set
   * first.
   */
  private String myTargetName;
  private String myBuildType;
  /**
   * Null until setDebuggerDriverConfiguration. startRunDebug fails without it.
   */
  @Nullable private Supplier<DebuggerDriverConfiguration> myDriverConfiguration;
  /** The process handler of the last session started, until {@link #disposeSession}. */
  @Nullable private ProcessHandler myProcessHandler;

  public CidrExecutionFixture(@NotNull PROJECT_FIXTURE projectFixture) {
    myProjectFixture = projectFixture;
  }

  @NotNull
  public PROJECT_FIXTURE getProjectFixture() {
    return myProjectFixture;
  }

  public void setUp() throws Exception {
  }

  public void tearDown() throws Exception {
  }

  /** The debugger that sessions run under: each session gets a driver of a configuration from the supplier. */
  public void setDebuggerDriverConfiguration(@NotNull Supplier<DebuggerDriverConfiguration> configuration) {
    myDriverConfiguration = configuration;
  }

  /** Selects the target that is built, run and debugged, and its build type; the project need not be open yet. */
  public void initTargetAndConfiguration(@NotNull String targetName, @NotNull String buildType) {
    myTargetName = targetName;
    myBuildType = buildType;
  }

  /** The executable of a target: {@code build/<build type>/<target>} in the project folder. */
  @NotNull
  public String getTestExecutablePath(@NotNull String targetName) {
    // Fails here with a message rather than later inside resolve.
    Objects.requireNonNull(myBuildType, "No build type: call initTargetAndConfiguration first");
    // Project folder /p, build type Debug and target app give /p/build/Debug/app.
    return myProjectFixture.getProjectIODir().resolve("build").resolve(myBuildType).resolve(targetName).toString();
  }

  /**
   * Builds the target unless its executable is newer than its sources (headers are not looked at). Each source is
   * compiled without optimisation and with debug info by the compiler its settings name, gcc or g++ when they name
   * none, with its defines (less the compiler's own), header paths and switches; the objects are linked by the
   * compiler of the C++ sources if there are any. A failed step fails with the command and its output.
   */
  public void buildIfNeeded() throws ExecutionException {
    OCResolveConfiguration configuration = findConfiguration(myTargetName);
    Path executable = Path.of(getTestExecutablePath(myTargetName));
    Map<VirtualFile, OCLanguageKind> sources = configuration.getSources();
    // Checked first: the link language below takes the first source, which needs at least one.
    if (sources.isEmpty()) throw new ExecutionException("Target " + myTargetName + " has no sources");
    // Only source timestamps count, so a change to a header alone does not rebuild.
    if (isUpToDate(executable, sources.keySet())) return;
    try {
      Files.createDirectories(executable.getParent());
    }
    catch (IOException e) {
      throw new ExecutionException("Cannot create " + executable.getParent(), e);
    }

    // Any C++ source makes the C++ compiler link, so its runtime is linked in. Otherwise the first
    // source's language is used, in the map's order.
    OCLanguageKind linkLanguage = sources.values().stream().filter(OCLanguageKind::isCpp).findFirst().orElse(sources.values().iterator().next());
    List<String> link = compilerCommand(configuration.getCompilerSettings(linkLanguage, null), linkLanguage);
    // Numbers the objects so sources with the same file name do not clash: app.0.o, app.1.o.
    int index = 0;
    for (Map.Entry<VirtualFile, OCLanguageKind> source : sources.entrySet()) {
      OCCompilerSettings settings = configuration.getCompilerSettings(source.getValue(), source.getKey());
      List<String> compile = compilerCommand(settings, source.getValue());
      for (String define : settings.getPreprocessorDefines() == null ? List.<String>of() : settings.getPreprocessorDefines()) {
        // Each define must begin with "#define ". "#define N 1" gives -DN=1, "#define N" gives
        // -DN, and "#define F(a) a" gives -DF(a)=a.
        String[] nameAndValue = define.substring("#define ".length()).split(" ", 2);
        // Names that start with "__" are the implementation's: the compiler defines its own.
        if (nameAndValue[0].startsWith("__")) continue;
        compile.add("-D" + nameAndValue[0] + (nameAndValue.length > 1 ? "=" + nameAndValue[1] : ""));
      }
      for (HeadersSearchPath path : settings.getHeadersSearchPaths() == null ? List.<HeadersSearchPath>of() : settings.getHeadersSearchPaths()) {
        compile.add("-I" + path.getPath());
      }
      // Objects go next to the executable, in build/<build type>.
      Path object = executable.resolveSibling(myTargetName + "." + index++ + ".o");
      compile.addAll(List.of("-c", source.getKey().getPath(), "-o", object.toString()));
      // The build stops at the first source that fails to compile.
      run(compile);
      // Objects are linked in source order.
      link.add(object.toString());
    }
    link.addAll(List.of("-o", executable.toString()));
    run(link);
  }

  @NotNull
  private OCResolveConfiguration findConfiguration(@NotNull String name) throws ExecutionException {
    // The first configuration whose display name matches wins.
    List<OCResolveConfiguration> configurations = myProjectFixture.getProject().getService(OCWorkspaceImpl.class).getConfigurations();
    for (OCResolveConfiguration each : configurations) {
      if (name.equals(each.getDisplayName())) return each;
    }
    throw new ExecutionException("No configuration " + name + " among " + configurations);
  }

  private static boolean isUpToDate(@NotNull Path executable, @NotNull Iterable<VirtualFile> sources) {
    // A missing executable always rebuilds.
    if (!Files.exists(executable)) return false;
    long built = executable.toFile().lastModified();
    for (VirtualFile each : sources) {
      // Only a strictly newer source rebuilds. File.lastModified answers 0 for a file it cannot
      // read, so such a source counts as old.
      if (each.toNioPath().toFile().lastModified() > built) return false;
    }
    return true;
  }

  /** The compiler for a language with the switches of the settings, debug info on and optimisation off. */
  @NotNull
  private static List<String> compilerCommand(@NotNull OCCompilerSettings settings, @NotNull OCLanguageKind language) throws ExecutionException {
    OCCompilerKind kind = settings.getCompilerKind();
    List<String> command = new ArrayList<>();
    // No compiler kind in the settings falls back to gcc or g++.
    if (kind == null || kind == OCCompilerKind.GCC) command.add(language.isCpp() ? "g++" : "gcc");
    else if (kind == OCCompilerKind.CLANG || kind == OCCompilerKind.APPLE_CLANG) command.add(language.isCpp() ? "clang++" : "clang");
    else throw new ExecutionException("Cannot build with " + kind.getDisplayName());
    // The settings' switches come after -g -O0. gcc and clang honour the last -O given, so an
    // optimisation switch in the settings wins.
    command.addAll(List.of("-g", "-O0"));
    if (settings.getCompilerSwitches() != null) command.addAll(settings.getCompilerSwitches().getList());
    return command;
  }

  private void run(@NotNull List<String> command) throws ExecutionException {
    try {
      // The project folder is the working directory, so relative paths in switches resolve there.
      // stderr is merged so a failure shows both streams.
      Process process = new ProcessBuilder(command).directory(myProjectFixture.getProjectIODir().toFile()).redirectErrorStream(true).start();
      // Reads all output before waitFor, so the process cannot block on a full pipe.
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // Any non-zero exit fails, with the full command and its output.
      if (process.waitFor() != 0) throw new ExecutionException("Build of " + myTargetName + " failed: " + String.join(" ", command) + "\n" + output);
    }
    catch (IOException e) {
      // Mostly the compiler not being found on the path.
      throw new ExecutionException("Cannot run " + command.getFirst(), e);
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag that catching cleared, so callers still see the interrupt.
      Thread.currentThread().interrupt();
      throw new ExecutionException("Build of " + myTargetName + " interrupted", e);
    }
  }

  /** A configuration type whose configurations run the current target. */
  @NotNull
  public ConfigurationType getConfigurationType() {
    // The target is read when a configuration is made, not when the type is. The path needs the
    // build type set.
    return project -> new CidrRunConfiguration<>(myTargetName, getTestExecutablePath(myTargetName));
  }

  /** A new configuration of the type, for the project, after the configurator has set it up. */
  @NotNull
  public RunnerAndConfigurationSettings createRunConfiguration(@NotNull ConfigurationType type,
                                                              @Nullable Consumer<CidrRunConfiguration<?, ?>> configurator) {
    // The type must make a CidrRunConfiguration; anything else throws ClassCastException.
    CidrRunConfiguration<?, ?> configuration = (CidrRunConfiguration<?, ?>)type.createConfiguration(myProjectFixture.getProject());
    if (configurator != null) configurator.consume(configuration);
    return new RunnerAndConfigurationSettings(configuration);
  }

  /**
   * Starts a debug session of the configuration, after building the target if asked to. Every execution target is this
   * machine. The program starts when the session's process handler starts notifying.
   */
  @NotNull
  public XDebugSession startRunDebug(@NotNull CidrRunConfiguration<?, ?> configuration,
                                     @Nullable ExecutionTarget executionTarget,
                                     boolean build,
                                     @NotNull Starter starter,
                                     XDebugSessionListener @NotNull ... listeners) throws ExecutionException {
    // The build runs before the debugger check, so a missing driver still costs a build.
    if (build) buildIfNeeded();
    if (myDriverConfiguration == null) throw new ExecutionException("No debugger: no debugging fixture handed in its driver configuration");
    GeneralCommandLine commandLine = configuration.createCommandLine();
    // One configuration is taken per session, outside the process factory.
    DebuggerDriverConfiguration driverConfiguration = myDriverConfiguration.get();
    // The architecture of the CPU this JVM runs on.
    ArchitectureType architecture = ArchitectureType.forVmCpuArch(CpuArch.CURRENT);
    XDebugSession session = XDebuggerManager.getInstance(myProjectFixture.getProject()).startSession(
      configuration.getName(), s -> new CidrDebugProcess(s, driverConfiguration, new TrivialInstaller(commandLine), architecture), listeners);
    // Set before anything here starts the handler notifying, so it holds before the program runs.
    session.setBreakpointMuted(starter.myMuteBreakpoints);
    // Kept for waitForProcessHandler; a later session replaces it.
    myProcessHandler = session.getDebugProcess().getProcessHandler();
    return session;
  }

  /** Forgets the last session; its process goes on. */
  public void disposeSession() {
    // Nothing is stopped or released; only the reference is dropped.
    myProcessHandler = null;
  }

  /** Waits for the process of the last session to end; true when it has, or when there is none. */
  public boolean waitForProcessHandler() {
    // True without waiting when no session is kept.
    return myProcessHandler == null || waitFor(myProcessHandler);
  }

  public static boolean waitFor(@NotNull ProcessHandler handler) {
    return waitFor(handler, TIMEOUT);
  }

  /** Waits for the process to end; false when it has not ended in time. */
  public static boolean waitFor(@NotNull ProcessHandler handler, long timeoutMillis) {
    // False when the process has not ended within timeoutMillis.
    return handler.waitFor(timeoutMillis);
  }

  @Nullable
  public static <T> T waitFor(@NotNull BlockingQueue<T> queue) throws InterruptedException {
    return waitFor(queue, TIMEOUT);
  }

  /** Takes the next element of the queue; null when none comes in time. */
  @Nullable
  public static <T> T waitFor(@NotNull BlockingQueue<T> queue, long timeoutMillis) throws InterruptedException {
    // A BlockingQueue holds no nulls, so null here always means time ran out.
    return queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
  }

  /** The result once it is set; null when it is not set in time. */
  @Nullable
  public static <T> T waitFor(@NotNull FutureResult<T> result, long timeoutMillis) throws InterruptedException {
    try {
      return result.get(timeoutMillis, TimeUnit.MILLISECONDS);
    }
    catch (TimeoutException e) {
      // A result set to null looks the same as a timeout.
      return null;
    }
    catch (java.util.concurrent.ExecutionException e) {
      // A failed result is rethrown unchecked with its cause.
      throw new RuntimeException(e.getCause());
    }
  }

  /** Takes a permit of the semaphore; false when none is released in time. */
  public static boolean waitFor(@NotNull Semaphore semaphore, long timeoutMillis) throws InterruptedException {
    // Takes one permit at most; false when none comes in time.
    return semaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
  }

  /** How {@link #startRunDebug} starts a session: with the project's breakpoints set or muted. */
  public static final class Starter {
    private final boolean myMuteBreakpoints;

    /**
     * Private: DEBUG_STARTER and DEBUG_STARTER_MUTED_BREAKS are the only instances.
     */
    private Starter(boolean muteBreakpoints) {
      myMuteBreakpoints = muteBreakpoints;
    }
  }
}
