// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.execution.process;

public abstract class BaseProcessHandler<T extends Process> extends ProcessHandler {
  public abstract T getProcess();
}
