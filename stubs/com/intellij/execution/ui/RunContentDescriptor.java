// Stand-in for the host IDE's class; holds only the members this project calls.
// The run content of a session. The stand-in sessions show none, so nothing makes one.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;

public abstract class RunContentDescriptor implements Disposable {
}
