// Stand-in for the host IDE's class; holds only the members this project calls.
// The variables view of a debug session; the stand-in shows it nowhere, so disposing it has nothing to free.
package com.intellij.xdebugger.impl.frame;

import com.intellij.openapi.Disposable;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionProxy;
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree;

public class XVariablesView implements Disposable {
  private final XDebuggerTree myTree;

  public XVariablesView(XDebugSession session) {
    myTree = new XDebuggerTree(session.getProject());
  }

  public XVariablesView(XDebugSessionProxy session) {
    myTree = new XDebuggerTree(session.getProject());
  }

  public XDebuggerTree getTree() {
    return myTree;
  }

  @Override
  public void dispose() {
  }
}
