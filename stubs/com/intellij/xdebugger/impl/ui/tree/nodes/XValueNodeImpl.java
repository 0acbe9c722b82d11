// Stand-in for the host IDE's class; holds only the members this project calls.
// A node of a value in a debugger tree: it shows the presentation its value gives it, with a node for each child the
// value adds. Its updates run through invokeNodeUpdate, on the event dispatch thread.
package com.intellij.xdebugger.impl.ui.tree.nodes;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.XNamedValue;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree;

import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class XValueNodeImpl extends DefaultMutableTreeNode implements XValueNode, XCompositeNode {
  private final XDebuggerTree myTree;
  private final String myName;
  volatile Icon myIcon;
  volatile boolean myHasChildren;
  private volatile XValuePresentation myValuePresentation;

  /**
   * Does not ask the value for its presentation, unlike IntelliJ, whose node does so on creation;
   * until setPresentation runs, getValuePresentation is null.
   */
  public XValueNodeImpl(XDebuggerTree tree, String name, XValue value) {
    super(value);
    myTree = tree;
    myName = name;
  }

  public String getName() {
    return myName;
  }

  public XValuePresentation getValuePresentation() {
    return myValuePresentation;
  }

  /** No stand-in value hands its node a full-value evaluator. */
  public XFullValueEvaluator getFullValueEvaluator() {
    return null;
  }

  public List<? extends TreeNode> getChildren() {
    return children == null ? List.of() : List.copyOf(children);
  }

  @Override
  public void setPresentation(Icon icon, String type, String value, boolean hasChildren) {
    invokeNodeUpdate(() -> applyPresentation(icon, new XValuePresentation(type, value), hasChildren));
  }

  public void applyPresentation(Icon icon, XValuePresentation valuePresentation, boolean hasChildren) {
    myIcon = icon;
    myValuePresentation = valuePresentation;
    myHasChildren = hasChildren;
  }

  @Override
  public void addChildren(XValueChildrenList children, boolean last) {
    invokeNodeUpdate(() -> {
      for (XNamedValue each : children.getValues()) add(new XValueNodeImpl(myTree, each.getName(), each));
    });
  }

  public void invokeNodeUpdate(Runnable update) {
    ApplicationManager.getApplication().invokeLater(update);
  }
}
