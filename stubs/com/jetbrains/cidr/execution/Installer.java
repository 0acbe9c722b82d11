// Stand-in for the host IDE's class; holds only the members this project calls.
// Puts a program where it runs, and gives the command line that runs it there.
package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

public interface Installer {
  GeneralCommandLine install() throws ExecutionException;
}
