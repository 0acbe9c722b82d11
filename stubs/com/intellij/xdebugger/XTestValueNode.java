// Stand-in for the host IDE's test class; holds only the members this project calls.
// A value node that keeps the presentation its value gives it, for a test to read once waitFor has seen it come.
package com.intellij.xdebugger;

import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValuePresentationUtil;

import java.util.concurrent.CountDownLatch;

import javax.swing.Icon;

public class XTestValueNode implements XValueNode {
  public volatile Icon myIcon;
  public volatile String myType;
  public volatile String myValue;
  public volatile boolean myHasChildren;
  /** No stand-in value hands its node a full-value evaluator, so this stays null. */
  public volatile XFullValueEvaluator myFullValueEvaluator;
  private final CountDownLatch myPresented = new CountDownLatch(1);

  @Override
  public void setPresentation(Icon icon, String type, String value, boolean hasChildren) {
    applyPresentation(icon, new XValuePresentation(type, value), hasChildren);
    myPresented.countDown();
  }

  public void applyPresentation(Icon icon, XValuePresentation valuePresentation, boolean hasChildren) {
    myIcon = icon;
    myType = valuePresentation.getType();
    myValue = XValuePresentationUtil.computeValueText(valuePresentation);
    myHasChildren = hasChildren;
  }

  /** Waits until the value has given its presentation; fails if it does not in time. */
  public void waitFor(long timeoutMillis) {
    XDebuggerAssertions.await(myPresented, timeoutMillis, "the presentation of a value");
  }
}
