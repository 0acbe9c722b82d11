// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.util.system.OS;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface HostMachine {
  boolean isRemote();

  OS getOs();

  boolean isWsl();

  ProcessHandlerBuilder createProcessBuilder();

  List<ProcessInfo> getProcessList();

  Path createTempDirectory(String prefix, String suffix) throws IOException;

  interface ProcessHandlerBuilder {
    ProcessHandlerBuilder withPty(boolean pty);

    BaseProcessHandler<?> build(GeneralCommandLine commandLine) throws ExecutionException;
  }
}
