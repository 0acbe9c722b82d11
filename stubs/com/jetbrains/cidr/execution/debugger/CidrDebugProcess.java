// Stand-in for the host IDE's class; holds only the members this project calls.
// The debug process of a session runs its target under a driver of the driver configuration, whose process handler
// is the session's. The target starts when that handler starts notifying, with the project's line breakpoints set
// unless the session mutes them; when it ends, the debugger ends too, and with it the session.
package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.ThrowableConvertor;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.execution.Installer;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;

import java.util.concurrent.CompletableFuture;

public class CidrDebugProcess extends XDebugProcess {
  private final UserDataHolderBase myUserData = new UserDataHolderBase();
  private final ConsoleViewImpl myDebuggerConsole = new ConsoleViewImpl();
  private final DebuggerDriver myDriver;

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
    DebuggerDriver.Inferior inferior = loader.convert(myDriver);
    getProcessHandler().addProcessListener(new ProcessListener() {
      @Override
      public void startNotified(ProcessEvent event) {
        try {
          if (!session.areBreakpointsMuted()) {
            for (XLineBreakpoint<?> each : XDebuggerManager.getInstance(session.getProject()).getBreakpointManager().getAllBreakpoints()) {
              myDriver.addBreakpoint(each.getPresentableFilePath(), each.getLine());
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

  public DebuggerDriver getDriverInTests() {
    return myDriver;
  }

  @Override
  public BaseProcessHandler<?> getProcessHandler() {
    return myDriver.getProcessHandler();
  }

  /** The console of the debugger; the stand-in debugger prints nothing to it. */
  public ConsoleView getDebuggerConsole() {
    return myDebuggerConsole;
  }

  public <T> T getUserData(Key<T> key) {
    return myUserData.getUserData(key);
  }

  public <T> void putUserData(Key<T> key, T value) {
    myUserData.putUserData(key, value);
  }

  /** Runs the command with the driver on a pooled thread: the future completes with its result, or with what it threw. */
  public <T> CompletableFuture<T> postCommand(DebuggerCommand<T> command) {
    CompletableFuture<T> result = new CompletableFuture<>();
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        result.complete(command.call(myDriver));
      }
      catch (Throwable t) {
        result.completeExceptionally(t);
      }
    });
    return result;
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
