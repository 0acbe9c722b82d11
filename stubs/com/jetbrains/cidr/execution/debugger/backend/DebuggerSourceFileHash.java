// Stand-in for the host IDE's class; holds only the members this project calls.
// The hash of a source file the debugger reports; the stand-in debugger reports no source places.
package com.jetbrains.cidr.execution.debugger.backend;

public final class DebuggerSourceFileHash {
}
