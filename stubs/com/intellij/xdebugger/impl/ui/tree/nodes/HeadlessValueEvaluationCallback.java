// Stand-in for the host IDE's class; holds only the members this project calls.
// Shows the full value of a node's value in the node, in place of its shown text.
package com.intellij.xdebugger.impl.ui.tree.nodes;

import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;

public class HeadlessValueEvaluationCallback implements XFullValueEvaluator.XFullValueEvaluationCallback {
  private final XValueNodeImpl myNode;

  public HeadlessValueEvaluationCallback(XValueNodeImpl node) {
    myNode = node;
  }

  @Override
  public void evaluated(String fullValue) {
    XValuePresentation shown = myNode.getValuePresentation();
    myNode.setPresentation(myNode.myIcon, shown == null ? null : shown.getType(), fullValue, myNode.myHasChildren);
  }
}
