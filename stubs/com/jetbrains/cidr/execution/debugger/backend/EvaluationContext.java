// Stand-in for the host IDE's class; holds only the members this project calls.
// Where a value is evaluated: a driver and a frame; the stand-in debugger evaluates nothing, so it makes none.
package com.jetbrains.cidr.execution.debugger.backend;

public abstract class EvaluationContext {
}
