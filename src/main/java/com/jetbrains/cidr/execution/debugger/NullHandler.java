package com.jetbrains.cidr.execution.debugger;

import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;

/** A driver handler that ignores every event: the base of handlers that take the few events they need. */
public class NullHandler implements DebuggerDriver.Handler {
}
