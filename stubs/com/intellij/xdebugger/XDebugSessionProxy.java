// Stand-in for the host IDE's class; holds only the members this project calls.
// A debug session as the views see it.
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;

public interface XDebugSessionProxy {
  Project getProject();
}
