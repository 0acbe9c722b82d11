// Stand-in for the host IDE's class; holds only the members this project calls.
// The "view as" actions, which choose the number format of a debugger value.
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.xdebugger.frame.XValue
import com.jetbrains.cidr.execution.debugger.evaluation.CidrValue

/** Whether a value can be shown in another format: any value of the debugger can. */
fun isApplicable(value: XValue): Boolean = value is CidrValue
