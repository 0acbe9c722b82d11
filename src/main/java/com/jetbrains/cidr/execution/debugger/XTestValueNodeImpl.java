package com.jetbrains.cidr.execution.debugger;

import com.intellij.xdebugger.frame.XNamedValue;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static org.junit.Assert.assertTrue;

/**
 * A node of a value in a debugger tree, as the variables view makes one, that a test can wait on: {@link #initWait()}
 * before the value is asked for its presentation, then {@link #waitFor(long)} until the node has applied it.
 */
public class XTestValueNodeImpl extends XValueNodeImpl {
  /**
   * Volatile because initWait replaces the latch on the test thread while applyPresentation may
   * count it down on another.
   */
  private volatile CountDownLatch myPresentationApplied = new CountDownLatch(1);

  public XTestValueNodeImpl(@NotNull XDebuggerTree tree, @NotNull XValue value) {
    // A named value gives its name to the node; any other has none.
    super(tree, value instanceof XNamedValue named ? named.getName() : null, value);
  }

  /** Starts waiting for the next presentation. */
  public void initWait() {
    // A fresh latch, so a presentation applied before this call does not release a later waitFor;
    // with a count of 1, the first one after it does and more are ignored.
    myPresentationApplied = new CountDownLatch(1);
  }

  /** Waits until a presentation is applied after {@link #initWait()}; fails if none comes in time. */
  public void waitFor(long timeoutMillis) throws InterruptedException {
    assertTrue("No presentation of " + getName() + " in " + timeoutMillis + " ms",
               myPresentationApplied.await(timeoutMillis, TimeUnit.MILLISECONDS));
  }

  @Override
  public void applyPresentation(@Nullable Icon icon, @NotNull XValuePresentation valuePresentation, boolean hasChildren) {
    super.applyPresentation(icon, valuePresentation, hasChildren);
    // Counted down only after super has applied it, so a released waiter sees the presentation in
    // place.
    myPresentationApplied.countDown();
  }
}
