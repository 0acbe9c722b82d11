package com.jetbrains.cidr.execution.debugger;

import org.jetbrains.annotations.NotNull;

/** The session commands that a stepping script drives; each step command returns once the session has paused again. */
public interface DSLDebuggerCommands {
  /**
   * The next stack of the script is compared as soon as this returns.
   */
  void stepInto() throws Exception;

  void stepOut() throws Exception;

  void stepOver() throws Exception;

  /** Runs the program to its end. */
  void end() throws Exception;

  /** The function names of the paused thread's frames, top first, a line each. */
  @NotNull
  String getStack();
}
