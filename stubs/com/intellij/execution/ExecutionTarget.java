// Stand-in for the host IDE's class; holds only the members this project calls.
// Where a configuration runs. The stand-in runs everything on this machine, so a target tells nothing.
package com.intellij.execution;

public abstract class ExecutionTarget {
}
