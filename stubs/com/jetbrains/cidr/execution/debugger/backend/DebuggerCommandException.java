// Stand-in for the host IDE's class; holds only the members this project calls.
// What the stand-in debugger cannot do, it refuses with this exception.
package com.jetbrains.cidr.execution.debugger.backend;

import com.intellij.execution.ExecutionException;

public class DebuggerCommandException extends ExecutionException {
  public DebuggerCommandException(String message) {
    super(message);
  }
}
