// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger.frame;

public abstract class XValue {
  /** Hands the value's presentation to the node, now or later. */
  public abstract void computePresentation(XValueNode node, XValuePlace place);

  /** Adds the value's children to the node; a value with no children adds none. */
  public void computeChildren(XCompositeNode node) {
    node.addChildren(XValueChildrenList.EMPTY, true);
  }
}
