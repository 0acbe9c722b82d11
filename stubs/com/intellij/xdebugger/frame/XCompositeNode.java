// Stand-in for the host IDE's class; holds only the members this project calls.
// A node that a value adds its children to.
package com.intellij.xdebugger.frame;

public interface XCompositeNode {
  /** Adds children; last says that the value has no more to add. */
  void addChildren(XValueChildrenList children, boolean last);
}
