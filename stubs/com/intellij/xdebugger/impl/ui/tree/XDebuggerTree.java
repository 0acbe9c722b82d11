// Stand-in for the host IDE's class; holds only the members this project calls.
// A tree of debugger values, in a view of a project.
package com.intellij.xdebugger.impl.ui.tree;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;

import java.util.List;

public class XDebuggerTree {
  public static final DataKey<List<XValueNodeImpl>> SELECTED_NODES = DataKey.create("xdebugger.tree.selectedNodes");
  public static final DataKey<XDebuggerTree> XDEBUGGER_TREE_KEY = DataKey.create("xdebugger.tree");

  private final Project myProject;

  public XDebuggerTree(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }
}
