// Stand-in for the host IDE's class; holds only the members this project calls.
// Reads the process's output and errors once notification starts, and reports its end after the last of them.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.Key;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class OSProcessHandler extends BaseProcessHandler<Process> {
  private final Process myProcess;
  private final Charset myCharset;

  public OSProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
    myProcess = commandLine.createProcess();
    myCharset = commandLine.getCharset();
    addProcessListener(new ProcessListener() {
      @Override
      public void startNotified(ProcessEvent event) {
        Thread output = read(myProcess.getInputStream(), ProcessOutputTypes.STDOUT);
        Thread errors = read(myProcess.getErrorStream(), ProcessOutputTypes.STDERR);
        Thread.ofPlatform().daemon().start(() -> {
          try {
            int exitCode = myProcess.waitFor();
            output.join();
            errors.join();
            notifyProcessTerminated(exitCode);
          }
          catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        });
      }
    });
  }

  /** Every process here is this machine's, which the system can kill. */
  public static boolean processCanBeKilledByOS(Process process) {
    return true;
  }

  @Override
  public Process getProcess() {
    return myProcess;
  }

  @Override
  protected void destroyProcessImpl() {
    myProcess.destroy();
  }

  private Thread read(InputStream stream, Key<?> outputType) {
    return Thread.ofPlatform().daemon().start(() -> {
      char[] buffer = new char[8192];
      try (Reader reader = new InputStreamReader(stream, myCharset)) {
        for (int read; (read = reader.read(buffer)) >= 0; ) notifyTextAvailable(new String(buffer, 0, read), outputType);
      }
      catch (IOException ignored) {
        // the stream closes when the process is destroyed
      }
    });
  }
}
