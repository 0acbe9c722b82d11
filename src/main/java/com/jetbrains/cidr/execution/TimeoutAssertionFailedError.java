package com.jetbrains.cidr.execution;

import junit.framework.AssertionFailedError;

/** A wait that ran out of time. The debugger test base tells it from other failures, to report what the debugger was doing. */
public class TimeoutAssertionFailedError extends AssertionFailedError {
  public TimeoutAssertionFailedError(String message) {
    // Only the type marks the timeout; the message is as given.
    super(message);
  }
}
