// Stand-in for the host IDE's class; holds only the members this project calls.
// The result of an evaluation that failed with a suggested fix; the stand-in debugger evaluates nothing, so it makes none.
package com.jetbrains.cidr.execution.debugger.evaluation;

import com.intellij.xdebugger.frame.XValue;

public abstract class CidrErrorWithFixValue extends XValue {
}
