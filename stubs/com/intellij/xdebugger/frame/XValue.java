// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger.frame;

public abstract class XValue {
  /** Hands the value's presentation to the node, now or later. */
  public abstract void computePresentation(XValueNode node, XValuePlace place);

  /** What changes the value; null when it cannot be changed. */
  public XValueModifier getModifier() {
    return null;
  }

  /** The expression that evaluates to the value; null when there is none. */
  public String getEvaluationExpression() {
    return null;
  }

  /** Adds the value's children to the node; a value with no children adds none. */
  public void computeChildren(XCompositeNode node) {
    node.addChildren(XValueChildrenList.EMPTY, true);
  }
}
