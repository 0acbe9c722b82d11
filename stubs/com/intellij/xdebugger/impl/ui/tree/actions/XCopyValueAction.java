// Stand-in for the host IDE's class; holds only the members this project calls.
// Copies the shown values of the selected nodes of a debugger tree, a line each; the stand-in has no clipboard, so
// what it copies goes to handle.
package com.intellij.xdebugger.impl.ui.tree.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValuePresentationUtil;

import java.util.stream.Collectors;

public abstract class XCopyValueAction {
  public void actionPerformed(AnActionEvent e) {
    String text = e.getData(XDebuggerTree.SELECTED_NODES).stream()
      .map(node -> XValuePresentationUtil.computeValueText(node.getValuePresentation()))
      .collect(Collectors.joining("\n"));
    handle(e.getData(CommonDataKeys.PROJECT), text);
  }

  protected abstract void handle(Project project, String value);
}
