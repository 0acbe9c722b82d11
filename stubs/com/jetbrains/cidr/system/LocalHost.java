// Stand-in for the host IDE's class; holds only the members this project calls.
// This machine. Its processes run with pipes: the stand-in makes no pseudo-terminal when one is asked for.
package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.util.system.OS;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class LocalHost implements HostMachine {
  public static final LocalHost INSTANCE = new LocalHost();

  @Override
  public boolean isRemote() {
    return false;
  }

  @Override
  public OS getOs() {
    return OS.CURRENT;
  }

  @Override
  public boolean isWsl() {
    return false;
  }

  @Override
  public ProcessHandlerBuilder createProcessBuilder() {
    return new ProcessHandlerBuilder() {
      @Override
      public ProcessHandlerBuilder withPty(boolean pty) {
        return this;
      }

      @Override
      public BaseProcessHandler<?> build(GeneralCommandLine commandLine) throws ExecutionException {
        return new OSProcessHandler(commandLine);
      }
    };
  }

  @Override
  public Path createTempDirectory(String prefix, String suffix) throws IOException {
    // The JDK adds its random part after prefix plus suffix, so the name does not end in the
    // suffix, unlike the host IDE, which puts the suffix last.
    return Files.createTempDirectory(prefix + suffix);
  }

  @Override
  public List<ProcessInfo> getProcessList() {
    return ProcessHandle.allProcesses().map(process -> {
      ProcessHandle.Info info = process.info();
      return new ProcessInfo((int)process.pid(), info.commandLine().orElse(""),
                             info.command().map(command -> Path.of(command).getFileName().toString()).orElse(""),
                             String.join(" ", info.arguments().orElse(new String[0])));
    }).toList();
  }
}
