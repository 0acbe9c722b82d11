// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in debugger does not debug. It runs its target as a plain process, or watches one it attaches to, and
// tells its handler that the target runs and, with the exit code of a launched one, that it ended. Its process
// handler stands for the debugger: a launched target's output reaches it, and destroying it ends that target (an
// attached one is let go). Breakpoints are recorded with ids and reported as set, but nothing stops: interrupting ends
// the target, and threads, frames, values, watchpoints, stepping and the debugger's own commands are refused with
// DebuggerCommandException, as is a remote target. Shell commands run on this machine.
package com.jetbrains.cidr.execution.debugger.backend;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessListener;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.execution.Installer;
import com.jetbrains.cidr.execution.debugger.memory.Address;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public abstract class DebuggerDriver {
  private final Handler myHandler;
  private final String myName;
  private final DriverProcessHandler myProcessHandler = new DriverProcessHandler();
  private final List<Throwable> myHandlerErrors = new CopyOnWriteArrayList<>();
  private final AtomicInteger myLastBreakpointId = new AtomicInteger();
  private ExecutorService myHandlerQueue;
  private volatile ProcessHandle myTarget;
  private volatile OSProcessHandler myLaunchedTarget;

  protected DebuggerDriver(Handler handler, DebuggerDriverConfiguration configuration) {
    myHandler = handler;
    myName = configuration.getDebugProcessName();
  }

  /** Starts handing the events to the handler, one at a time, in the order they come. */
  public void startHandlerProcessing() {
    myHandlerQueue = Executors.newSingleThreadExecutor(task -> Thread.ofPlatform().daemon().name("Debugger handler " + myName).unstarted(task));
  }

  /** The stand-in starts no debugger: its process handler stands for one from the start. */
  public void startDebuggerProcess() {
  }

  /** Waits until the handler has had every event so far. */
  public void waitHandlerProcessed() {
    try {
      myHandlerQueue.submit(() -> { }).get();
    }
    catch (RejectedExecutionException e) {
      try {
        myHandlerQueue.awaitTermination(1, TimeUnit.MINUTES);
      }
      catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
      }
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Fails with what the handler threw, if it threw. */
  public void checkErrors() throws ExecutionException {
    if (myHandlerErrors.isEmpty()) return;
    ExecutionException error = new ExecutionException("The debugger's handler failed", myHandlerErrors.getFirst());
    myHandlerErrors.stream().skip(1).forEach(error::addSuppressed);
    throw error;
  }

  public BaseProcessHandler<?> getProcessHandler() {
    return myProcessHandler;
  }

  /** Nothing is redirected: a launched target's output always reaches the process handler. */
  public void setRedirectOutputToFiles(boolean redirect) {
  }

  /** The target runs natively, whatever the architecture. */
  public Inferior loadForLaunch(Installer installer, String architecture) throws ExecutionException {
    GeneralCommandLine commandLine = installer.install();
    return new Inferior(() -> launch(commandLine));
  }

  private long launch(GeneralCommandLine commandLine) throws ExecutionException {
    OSProcessHandler target = new OSProcessHandler(commandLine);
    target.addProcessListener(new ProcessListener() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        myProcessHandler.notifyTextAvailable(event.getText(), outputType);
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        post(handler -> handler.handleTargetTerminated(new ExitStatus(event.getExitCode(), "exited with code " + event.getExitCode())));
      }
    });
    myLaunchedTarget = target;
    myTarget = target.getProcess().toHandle();
    post(Handler::handleRunning);
    target.startNotify();
    return target.getProcess().pid();
  }

  /** The stand-in watches the process: it sees neither its output nor its exit code. */
  public Inferior loadForAttach(int pid) throws ExecutionException {
    ProcessHandle process = ProcessHandle.of(pid).orElseThrow(() -> new DebuggerCommandException("No process " + pid));
    return new Inferior(() -> {
      myTarget = process;
      post(handler -> handler.handleAttached(pid));
      process.onExit().thenRun(() -> post(handler -> handler.handleTargetTerminated(new ExitStatus(null, "process " + pid + " ended"))));
      return (long)pid;
    });
  }

  public Inferior loadForRemote(String connection, File symbolFile, File sysroot, List<PathMapping> pathMappings) throws ExecutionException {
    throw new DebuggerCommandException("The stand-in debugger cannot connect to a remote target");
  }

  /** Records a breakpoint with the next id; it is set, but the target never stops at it. */
  public LLBreakpoint addBreakpoint(String file, int line) throws ExecutionException {
    return new LLBreakpoint(myLastBreakpointId.incrementAndGet(), file, line, null);
  }

  /** The stand-in stops in no function: the breakpoint is taken and changes nothing. */
  public void addSymbolicBreakpoint(String function) throws ExecutionException {
  }

  public LLWatchpoint addWatchpoint(long threadId, int frameIndex, LLValue value, String expression, LLWatchpoint.Lifetime lifetime,
                                    LLWatchpoint.AccessType accessType) throws ExecutionException {
    throw notDebugging("values to watch");
  }

  public void stepOut(LLThread thread, boolean ignoreBreakpoints) throws ExecutionException {
    throw notDebugging("stopped thread to step");
  }

  /** Runs a command of the debugger's own on the thread and frame, or the current ones for -1; its output. */
  public String executeInterpreterCommand(long threadId, int frameIndex, String command) throws ExecutionException {
    throw notDebugging("command interpreter");
  }

  /** Runs the program with the parameters in the folder, or the current one for null; waits for it up to the timeout in seconds. */
  public ShellCommandResult executeShellCommand(String executable, List<String> parameters, String workingDirectory, int timeoutSeconds)
    throws ExecutionException {
    GeneralCommandLine commandLine = new GeneralCommandLine().withCharset(StandardCharsets.UTF_8);
    commandLine.setExePath(executable);
    commandLine.addParameters(parameters);
    if (workingDirectory != null) commandLine.withWorkDirectory(workingDirectory);
    Process process = commandLine.createProcess();
    try {
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) throw new ExecutionException("Timeout running " + executable);
      return new ShellCommandResult(output, process.exitValue());
    }
    catch (IOException | InterruptedException e) {
      throw new ExecutionException("Cannot run " + executable, e);
    }
    finally {
      process.destroy();
    }
  }

  /** The input of the launched target while the debugger runs; null otherwise. */
  public OutputStream getProcessInput() {
    OSProcessHandler target = myLaunchedTarget;
    return target == null || myProcessHandler.isProcessTerminated() ? null : target.getProcess().getOutputStream();
  }

  /** The C string literal's text with its escapes replaced. */
  public static String unescapeString(String s) {
    return StringUtil.unescapeStringCharacters(s);
  }

  /** The stand-in cannot pause a program: interrupting ends it. */
  public void interrupt() {
    ProcessHandle target = myTarget;
    if (target != null) target.destroy();
  }

  public List<LLThread> getThreads() throws ExecutionException {
    throw notDebugging("threads");
  }

  public ResultList<LLFrame> getFrames(LLThread thread, int from, int count) throws ExecutionException {
    return getFrames(thread, from, count, false);
  }

  public ResultList<LLFrame> getFrames(LLThread thread, int from, int count, boolean untilFirstLineWithCode) throws ExecutionException {
    throw notDebugging("frames");
  }

  public List<LLValue> getVariables(long threadId, int frameIndex) throws ExecutionException {
    throw notDebugging("values");
  }

  public LLValue evaluate(LLThread thread, LLFrame frame, String expression) throws ExecutionException {
    throw notDebugging("values");
  }

  public LLValueData getData(LLValue value) throws ExecutionException {
    throw notDebugging("values");
  }

  public Integer getChildrenCount(LLValue value) throws ExecutionException {
    throw notDebugging("values");
  }

  public List<LLValue> getVariables(LLThread thread, LLFrame frame) throws ExecutionException {
    throw notDebugging("values");
  }

  public ResultList<LLValue> getVariableChildren(LLValue value, int offset, int count) throws ExecutionException {
    throw notDebugging("values");
  }

  public String executeInterpreterCommand(String command) throws ExecutionException {
    throw notDebugging("command interpreter");
  }

  /** The target never stops, so there is nothing to resume. */
  public void resume() throws ExecutionException {
    throw notDebugging("stopped target");
  }

  private static DebuggerCommandException notDebugging(String what) {
    return new DebuggerCommandException("The stand-in debugger does not debug: it has no " + what);
  }

  /** Hands the event to the handler's queue; once the debugger has ended, events are dropped. */
  private void post(Consumer<Handler> event) {
    if (myHandlerQueue == null) throw new IllegalStateException("Handler processing has not started");
    try {
      myHandlerQueue.execute(() -> {
        try {
          event.accept(myHandler);
        }
        catch (Throwable t) {
          myHandlerErrors.add(t);
        }
      });
    }
    catch (RejectedExecutionException ignored) {
    }
  }

  /** The debugger's process: it ends, once a launched target has ended, when it is destroyed. */
  private final class DriverProcessHandler extends BaseProcessHandler<Process> {
    @Override
    public Process getProcess() {
      OSProcessHandler target = myLaunchedTarget;
      return target == null ? null : target.getProcess();
    }

    @Override
    protected void destroyProcessImpl() {
      OSProcessHandler target = myLaunchedTarget;
      if (target != null) target.destroyProcess();
      Thread.ofPlatform().daemon().start(() -> {
        if (target != null) target.waitFor(Long.MAX_VALUE);
        if (myHandlerQueue != null) myHandlerQueue.shutdown();
        notifyProcessTerminated(0);
      });
    }
  }

  /** A target loaded into the debugger. */
  public static final class Inferior {
    private final ThrowableComputable<Long, ExecutionException> myStart;

    Inferior(ThrowableComputable<Long, ExecutionException> start) {
      myStart = start;
    }

    /** Starts the target; its process id. */
    public long start() throws ExecutionException {
      return myStart.compute();
    }
  }

  /** Hears what the debugger reports; an event that a handler does not take is ignored. */
  public interface Handler {
    default void handleRunning() {
    }

    default void handleTargetTerminated(ExitStatus exitStatus) {
    }

    default void handleBreakpoint(StopPlace stopPlace, int breakpointNumber) {
    }

    default void handleWatchpoint(StopPlace stopPlace, int watchpointNumber) {
    }

    default void handleSignal(StopPlace stopPlace, String signal, String meaning) {
    }

    default void handleException(StopPlace stopPlace, Address exceptionAddress, String exceptionFile,
                                 DebuggerSourceFileHash exceptionHash, int exceptionLine, String description) {
    }

    default void handleInterrupted(StopPlace stopPlace) {
    }

    default void handleExited(int code) {
    }

    default void handleAttached(int pid) {
    }

    default void handleConnected(String connection) {
    }

    default void handleDetached() {
    }

    default void handleDisconnected() {
    }

    default void handleBreakpointUpdated(LLBreakpoint breakpoint) {
    }

    default void handleDebuggerOutput(String text, Key type) {
    }
  }

  public static final class StopPlace {
    public final LLThread thread;
    public final LLFrame frame;

    public StopPlace(LLThread thread, LLFrame frame) {
      this.thread = thread;
      this.frame = frame;
    }

    @Override
    public String toString() {
      return thread + " " + frame;
    }
  }

  /** How the target ended; the exit code is null when the debugger could not see it. */
  public static final class ExitStatus {
    public final Integer exitCode;
    public final String description;

    public ExitStatus(Integer exitCode, String description) {
      this.exitCode = exitCode;
      this.description = description;
    }
  }

  public static final class ResultList<T> {
    public final List<T> list;
    public final boolean hasMore;

    public ResultList(List<T> list, boolean hasMore) {
      this.list = list;
      this.hasMore = hasMore;
    }
  }

  public static final class ShellCommandResult {
    private final String myOutput;
    private final int myStatus;

    public ShellCommandResult(String output, int status) {
      myOutput = output;
      myStatus = status;
    }

    public String getOutput() {
      return myOutput;
    }

    public int getStatus() {
      return myStatus;
    }
  }

  /** A folder of the remote machine and the local folder it stands for. */
  public static final class PathMapping {
  }
}
