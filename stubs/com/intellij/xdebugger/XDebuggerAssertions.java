// Stand-in for the host IDE's test class; holds only the members this project calls.
// The stand-in sessions never pause, so what takes the position, threads, frames or values of a paused session fails,
// and so does what asks the session about its breakpoints. A value's
// expected name, type, text or having children is checked only when given (not null); a pattern must match the whole text.
package com.intellij.xdebugger;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XNamedValue;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValuePlace;
import com.intellij.xdebugger.impl.XDebugSessionImpl;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public final class XDebuggerAssertions {
  static final long TIMEOUT_MS = 25000;

  /** Waits until the event dispatch thread has handled what was posted to it so far. */
  public static void waitForSwing() throws InterruptedException {
    ApplicationManager.getApplication().invokeAndWait(() -> { });
  }

  /** A line of -1 stands for any line of the file. */
  public static void assertCurrentPosition(XDebugSession session, VirtualFile file, int line) throws IOException {
    XSourcePosition position = session.getCurrentPosition();
    if (position == null) throw XDebuggerTestUtil.notPaused(session);
    org.junit.Assert.assertEquals(file.getPath() + ":" + line, position.getFile().getPath() + ":" + (line == -1 ? -1 : position.getLine()));
  }

  /**
   * Only stops the session; IntelliJ's version disposes the session's tab and console view in a
   * write action instead.
   */
  public static void disposeDebugSession(XDebugSessionImpl session) {
    session.stop();
  }

  public static void removeAllBreakpoints(Project project) {
    XBreakpointManager manager = XDebuggerManager.getInstance(project).getBreakpointManager();
    for (XBreakpoint<?> each : manager.getAllBreakpoints()) manager.removeBreakpoint(each);
  }

  public static void assertBreakpointValidity(Project project, VirtualFile file, int line, boolean validity, boolean pending,
                                              String errorMessage, Class<? extends XBreakpointType<?>> type) {
    // Fails whatever it is given; IntelliJ's version finds the line breakpoint at the position and
    // checks its validity, pending state and error message against the arguments.
    throw new AssertionError("The stand-in debugger stops nowhere, so it reports no breakpoint at " + file.getPath() + ":" + line);
  }

  /** Adds a breakpoint of the type with the properties. */
  public static <P, T extends XBreakpointType<P>> XBreakpoint<P> insertBreakpoint(Project project, P properties, Class<T> type) {
    return XDebuggerManager.getInstance(project).getBreakpointManager()
      .addBreakpoint(XBreakpointType.EXTENSION_POINT_NAME.findExtension(type), properties);
  }

  /**
   * IntelliJ's version reads the active thread from the suspend context and waits for it; this one
   * fails on every call.
   */
  public static XExecutionStack getActiveThread(XDebugSession session) {
    throw XDebuggerTestUtil.notPaused(session);
  }

  public static List<XExecutionStack> collectThreads(XDebugSession session) {
    throw XDebuggerTestUtil.notPaused(session);
  }

  public static List<XStackFrame> collectFrames(XDebugSession session) {
    throw XDebuggerTestUtil.notPaused(session);
  }

  /** The frames of the paused session's active thread, and the frame it selects. */
  public static Pair<List<XStackFrame>, XStackFrame> collectFramesWithSelected(XDebugSession session, long timeoutMillis) {
    throw XDebuggerTestUtil.notPaused(session);
  }

  /**
   * The stack and timeout go unread, so this fails even for a stack built by hand; IntelliJ's
   * version asks the stack for its frames and waits up to the timeout.
   */
  public static Pair<List<XStackFrame>, String> collectFramesWithError(XExecutionStack stack, long timeoutMillis) {
    throw noFrames();
  }

  /**
   * Never reads the frame, so even a hand-made frame gives no children here; IntelliJ's version
   * computes the frame's children through a test node.
   */
  public static List<XValue> collectChildren(XStackFrame frame) {
    throw noFrames();
  }

  public static void assertSourcePosition(XStackFrame frame, VirtualFile file, int line) {
    XSourcePosition position = frame.getSourcePosition();
    assertNotNull("No source position of " + frame, position);
    assertEquals(file.getPath() + ":" + line, position.getFile().getPath() + ":" + position.getLine());
  }

  public static Pair<List<XValue>, String> collectChildrenWithError(XStackFrame frame) {
    throw noFrames();
  }

  /**
   * IntelliJ's version renders the given frame's text; this one fails for any frame.
   */
  public static String getFramePresentation(XStackFrame frame) {
    throw noFrames();
  }

  private static AssertionError noFrames() {
    return new AssertionError("The stand-in debugger stops nowhere, so it has no frames");
  }

  public static XTestValueNode computePresentation(XValue value) {
    XTestValueNode node = new XTestValueNode();
    value.computePresentation(node, XValuePlace.TREE);
    node.waitFor(TIMEOUT_MS);
    return node;
  }

  public static List<XValue> collectChildren(XValue value) {
    return new XTestCompositeNode(value).collectChildren();
  }

  public static void assertVariablesContain(List<XValue> vars, String... names) {
    assertTrue("Missing some of " + List.of(names) + " in " + names(vars), names(vars).containsAll(List.of(names)));
  }

  public static void assertVariablesDontContain(List<XValue> vars, String... names) {
    assertTrue("Some of " + List.of(names) + " in " + names(vars), Collections.disjoint(names(vars), List.of(names)));
  }

  private static List<String> names(List<XValue> vars) {
    return vars.stream().map(each -> each instanceof XNamedValue named ? named.getName() : null).toList();
  }

  public static void assertVariables(List<XValue> vars, String... names) {
    assertEquals(List.of(names), vars.stream().map(each -> ((XNamedValue)each).getName()).toList());
  }

  public static void assertVariable(Collection<XValue> vars, String name, String type, String value) {
    assertVariable(vars, name, type, value, null);
  }

  public static void assertVariable(Collection<XValue> vars, String name, String type, String value, Boolean hasChildren) {
    assertVariable(XDebuggerTestUtil.findVar(vars, name), name, type, value, hasChildren);
  }

  public static void assertVariable(XValue var, String name, String type, String value, Boolean hasChildren) {
    assertVariable(var, name, type, value, hasChildren, null);
  }

  public static void assertVariable(XValue var, String name, String type, String value, Boolean hasChildren, Icon icon) {
    XTestValueNode node = checkVariable(var, name, type, false, value, false, hasChildren);
    if (icon != null) assertSame(icon, node.myIcon);
  }

  public static void assertVariableValue(Collection<XValue> vars, String name, String value) {
    assertVariableValue(XDebuggerTestUtil.findVar(vars, name), name, value);
  }

  public static void assertVariableValue(XValue var, String name, String value) {
    assertVariable(var, name, null, value, null);
  }

  public static void assertVariableValueMatches(Collection<XValue> vars, String name, String valuePattern) {
    assertVariableValueMatches(vars, name, null, valuePattern, null);
  }

  public static void assertVariableValueMatches(Collection<XValue> vars, String name, String type, String valuePattern) {
    assertVariableValueMatches(vars, name, type, valuePattern, null);
  }

  public static void assertVariableValueMatches(Collection<XValue> vars, String name, String type, String valuePattern, Boolean hasChildren) {
    assertVariableValueMatches(XDebuggerTestUtil.findVar(vars, name), name, type, valuePattern, hasChildren);
  }

  public static void assertVariableValueMatches(XValue var, String name, String valuePattern) {
    assertVariableValueMatches(var, name, null, valuePattern, null);
  }

  public static void assertVariableValueMatches(XValue var, String name, String type, String valuePattern) {
    assertVariableValueMatches(var, name, type, valuePattern, null);
  }

  public static void assertVariableValueMatches(XValue var, String name, String type, String valuePattern, Boolean hasChildren) {
    checkVariable(var, name, type, false, valuePattern, true, hasChildren);
  }

  public static void assertVariableValueMatches(XValue var, String name, String type, String valuePattern, Boolean hasChildren, Icon icon) {
    XTestValueNode node = checkVariable(var, name, type, false, valuePattern, true, hasChildren);
    if (icon != null) assertSame(icon, node.myIcon);
  }

  public static void assertVariableTypeMatches(XValue var, String name, String typePattern) {
    assertVariableTypeMatches(var, name, typePattern, null, null);
  }

  public static void assertVariableTypeMatches(XValue var, String name, String typePattern, String valuePattern, Boolean hasChildren) {
    checkVariable(var, name, typePattern, true, valuePattern, true, hasChildren);
  }

  /** A null full value expects none: the value's shown text is all of it. */
  public static void assertVariableFullValue(XValue var, String fullValue) {
    XTestValueNode node = computePresentation(var);
    if (fullValue == null) assertNull("A full value evaluator", node.myFullValueEvaluator);
    else assertEquals(fullValue, computeFullValue(node));
  }

  public static void assertVariableFullValueMatches(XValue var, String fullValuePattern) {
    String fullValue = computeFullValue(computePresentation(var));
    assertTrue(fullValue + " does not match " + fullValuePattern, fullValue.matches(fullValuePattern));
  }

  public static <T> T waitFor(CompletableFuture<T> future, long timeoutMillis) {
    return XDebuggerTestUtil.waitFor(future, timeoutMillis);
  }

  static void await(CountDownLatch latch, long timeoutMillis, String what) {
    try {
      assertTrue("Timeout (" + timeoutMillis + " ms) while waiting for " + what, latch.await(timeoutMillis, TimeUnit.MILLISECONDS));
    }
    catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  private static XTestValueNode checkVariable(XValue var, String name, String type, boolean typeIsPattern, String value,
                                              boolean valueIsPattern, Boolean hasChildren) {
    XTestValueNode node = computePresentation(var);
    if (name != null) assertEquals(name, ((XNamedValue)var).getName());
    checkText("type of " + name, type, typeIsPattern, node.myType);
    checkText("value of " + name, value, valueIsPattern, node.myValue);
    if (hasChildren != null) assertEquals("children of " + name, hasChildren, node.myHasChildren);
    return node;
  }

  private static void checkText(String what, String expected, boolean isPattern, String actual) {
    if (expected == null) return;
    if (isPattern) assertTrue(what + ": " + actual + " does not match " + expected, actual != null && actual.matches(expected));
    else assertEquals(what, expected, actual);
  }

  private static String computeFullValue(XTestValueNode node) {
    assertNotNull("No full value evaluator", node.myFullValueEvaluator);
    CompletableFuture<String> fullValue = new CompletableFuture<>();
    node.myFullValueEvaluator.startEvaluation(fullValue::complete);
    return waitFor(fullValue, TIMEOUT_MS);
  }
}
