// Stand-in for the host IDE's class; holds only the members this project calls.
// The registers node of a frame; the stand-in debugger stops nowhere, so it has no frames to show it in.
package com.jetbrains.cidr.execution.debugger.evaluation;

import com.intellij.xdebugger.frame.XValue;

public abstract class CidrRegistersValue extends XValue {
}
