// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger;

import com.intellij.execution.ExecutionException;

@FunctionalInterface
public interface XDebugProcessStarter {
  XDebugProcess start(XDebugSession session) throws ExecutionException;
}
