// Stand-in for the host IDE's class; holds only the members this project calls.
// The children a value adds to its node. The stand-in values have no children, so the empty list is the only one.
package com.intellij.xdebugger.frame;

import java.util.List;

public final class XValueChildrenList {
  public static final XValueChildrenList EMPTY = new XValueChildrenList();

  private XValueChildrenList() {
  }

  public List<XNamedValue> getValues() {
    return List.of();
  }
}
