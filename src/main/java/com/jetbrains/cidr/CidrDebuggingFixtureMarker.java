package com.jetbrains.cidr;

/**
 * The setUp and tearDown of a debugging fixture, which the test case drives.
 */
public interface CidrDebuggingFixtureMarker {
  void setUp() throws Exception;

  void tearDown() throws Exception;

  /** Waits until the debugger has handed on what it reported and the event dispatch thread has handled it. */
  void waitForDebuggerAndSwingEvents();
}
