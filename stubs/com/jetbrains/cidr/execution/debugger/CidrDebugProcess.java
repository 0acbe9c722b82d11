// Stand-in for the host IDE's class; holds only the members this project calls.
// The debug process of a session runs its target under a driver of the driver configuration, whose process handler
// is the session's. The target starts when that handler starts notifying, with the project's line breakpoints set
// unless the session mutes them; when it ends, the debugger ends too, and with it the session. Commands posted to it
// run on the driver one at a time, in the order they come; one that fails other than by an ExecutionException or a
// cancellation is logged and kept among the command errors. The configurators of the extension point set it up
// before its target is loaded, once it is, and when its target starts. It follows no forks, jumps nowhere, completes
// no console commands, shows no memory as files, and its console has no prompt, as it never pauses.
package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ThrowableConvertor;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.execution.Installer;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver.ResultList;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import com.jetbrains.cidr.execution.debugger.memory.CidrMemory;
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryDoc;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CidrDebugProcess extends XDebugProcess {
  /** The point where ThrowInTest can make a debug process fail. */
  public static final String THROW_ON_FRAME_COLLECTION = "frame collection";

  private final UserDataHolderBase myUserData = new UserDataHolderBase();
  private final DebuggerConsole myDebuggerConsole = new DebuggerConsole();
  private final DebuggerDriver myDriver;
  private final ExecutorService myCommandQueue =
    Executors.newSingleThreadExecutor(task -> Thread.ofPlatform().daemon().name("Debugger commands").unstarted(task));
  private final List<Throwable> myCommandErrors = new CopyOnWriteArrayList<>();
  private final CoroutineScope myCoroutineScope = CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault());
  private final CidrMemory myMemory = new CidrMemory();

  /** Launches the program that the installer installs. */
  public CidrDebugProcess(XDebugSession session, DebuggerDriverConfiguration configuration, Installer installer,
                          ArchitectureType architecture) throws ExecutionException {
    this(session, configuration, architecture, driver -> driver.loadForLaunch(installer, architecture.getId()));
  }

  /** Attaches to a running process. */
  public CidrDebugProcess(XDebugSession session, DebuggerDriverConfiguration configuration, int pid,
                          ArchitectureType architecture) throws ExecutionException {
    this(session, configuration, architecture, driver -> driver.loadForAttach(pid));
  }

  private CidrDebugProcess(XDebugSession session, DebuggerDriverConfiguration configuration, ArchitectureType architecture,
                           ThrowableConvertor<DebuggerDriver, DebuggerDriver.Inferior, ExecutionException> loader) throws ExecutionException {
    super(session);
    myDriver = configuration.createDriver(new DebuggerDriver.Handler() {
      @Override
      public void handleTargetTerminated(DebuggerDriver.ExitStatus exitStatus) {
        getProcessHandler().destroyProcess();
      }
    }, architecture);
    myDriver.startHandlerProcessing();
    myDriver.startDebuggerProcess();
    List<CidrDebugProcessConfigurator> configurators = CidrDebugProcessConfigurator.EP_NAME.getExtensionList();
    configurators.forEach(each -> each.configureBeforeTargetLoaded(this));
    DebuggerDriver.Inferior inferior = loader.convert(myDriver);
    configurators.forEach(each -> each.configure(this));
    getProcessHandler().addProcessListener(new ProcessListener() {
      @Override
      public void startNotified(ProcessEvent event) {
        configurators.forEach(each -> each.configureAfterSessionCreated(CidrDebugProcess.this));
        try {
          if (!session.areBreakpointsMuted()) {
            for (XBreakpoint<?> each : XDebuggerManager.getInstance(session.getProject()).getBreakpointManager().getAllBreakpoints()) {
              if (each instanceof XLineBreakpoint<?> line) myDriver.addBreakpoint(line.getPresentableFilePath(), line.getLine());
            }
          }
          inferior.start();
        }
        catch (ExecutionException e) {
          getProcessHandler().notifyTextAvailable(e.getMessage() + "\n", ProcessOutputTypes.SYSTEM);
          getProcessHandler().destroyProcess();
        }
      }
    });
  }

  /** Runs the command on the driver after the commands posted before it; its result. */
  public <T> CompletableFuture<T> postCommand(DebuggerCommand<T> command) {
    CompletableFuture<T> result = new CompletableFuture<>();
    myCommandQueue.execute(() -> {
      try {
        result.complete(command.call(myDriver));
      }
      catch (ExecutionException e) {
        result.completeExceptionally(e);
      }
      catch (ProcessCanceledException e) {
        result.completeExceptionally(new CancellationException(e.toString()).initCause(e));
      }
      catch (Throwable t) {
        result.completeExceptionally(t);
        myCommandErrors.add(t);
        CidrDebuggerLog.LOG.error("Debugger command failed", t);
      }
    });
    return result;
  }

  /** What the posted commands failed with, other than an ExecutionException or a cancellation. */
  public Collection<Throwable> getCommandErrors() {
    return myCommandErrors;
  }

  public CoroutineScope getCoroutineScope() {
    return myCoroutineScope;
  }

  public CidrMemory getMemory() {
    return myMemory;
  }

  public DebuggerDriver getDriverInTests() {
    return myDriver;
  }

  @Override
  public BaseProcessHandler<?> getProcessHandler() {
    return myDriver.getProcessHandler();
  }

  /** The console of the debugger; the stand-in debugger prints nothing to it. */
  public DebuggerConsole getDebuggerConsole() {
    return myDebuggerConsole;
  }

  /** The completions of the console command at the offset; the stand-in debugger has no commands, so there are none. */
  public ResultList<String> completeConsoleCommand(String command, int offset, ProgressIndicator indicator) {
    return new ResultList<>(List.of(), false);
  }

  public boolean supportsDebuggingForkedProcess() {
    return false;
  }

  public boolean supportsJumpToLine() {
    return false;
  }

  /** Moves the thread to the line; whether it did. */
  public boolean jumpToLine(LLThread thread, VirtualFile file, int line) {
    return false;
  }

  /** The memory view shown as the file; null when the file is none. */
  public CidrMemoryDoc<?> fileToMemoryDoc(VirtualFile file) {
    return null;
  }

  public static class DebuggerConsole extends ConsoleViewImpl {
    /** The prompt, shown while the session is paused. */
    public String getPrompt() {
      return "";
    }
  }

  public <T> T getUserData(Key<T> key) {
    return myUserData.getUserData(key);
  }

  public <T> void putUserData(Key<T> key, T value) {
    myUserData.putUserData(key, value);
  }

  /** The stand-in debugger describes no values, richly or not. */
  public boolean isRichValueDescriptionEnabled() {
    return false;
  }

  /** Work done with the debugger's driver. */
  public interface DebuggerCommand<T> {
    T call(DebuggerDriver driver) throws ExecutionException;
  }

  /** A command with no result. */
  public interface VoidDebuggerCommand extends DebuggerCommand<Void> {
    void run(DebuggerDriver driver) throws ExecutionException;

    @Override
    default Void call(DebuggerDriver driver) throws ExecutionException {
      run(driver);
      return null;
    }
  }
}
