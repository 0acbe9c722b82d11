// Stand-in for the host IDE's test class; holds only the members this project calls.
// Collects the children a value adds to its node.
package com.intellij.xdebugger;

import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueChildrenList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class XTestCompositeNode implements XCompositeNode {
  private final XValue myValue;
  private final List<XValue> myChildren = new ArrayList<>();
  private CountDownLatch myLastAdded;

  public XTestCompositeNode(XValue value) {
    myValue = value;
  }

  /** Has the value compute its children, and waits until it has added the last of them. */
  public List<XValue> collectChildren() {
    synchronized (this) {
      myChildren.clear();
      myLastAdded = new CountDownLatch(1);
    }
    myValue.computeChildren(this);
    XDebuggerAssertions.await(myLastAdded, XDebuggerAssertions.TIMEOUT_MS, "the children of " + myValue);
    synchronized (this) {
      return List.copyOf(myChildren);
    }
  }

  @Override
  public synchronized void addChildren(XValueChildrenList children, boolean last) {
    myChildren.addAll(children.getValues());
    if (last) myLastAdded.countDown();
  }
}
