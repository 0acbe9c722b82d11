// Stand-in for the host IDE's test class; holds only the members this project calls.
// The stand-in sessions never pause, so what takes the position, frames or values of a paused session fails, and so
// does what asks the session about its breakpoints. Values that a caller hands in are checked by their presentation.
package com.intellij.xdebugger;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XNamedValue;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueContainer;
import com.intellij.xdebugger.frame.XValuePlace;
import com.intellij.xdebugger.impl.XDebugSessionImpl;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;
import javax.swing.Icon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public final class XDebuggerAssertions {
  private static final long TIMEOUT_MILLIS = 25_000;

  /** Waits until the event dispatch thread has handled what was posted to it so far. */
  public static void waitForSwing() throws InterruptedException {
    ApplicationManager.getApplication().invokeAndWait(() -> { });
  }

  public static void assertCurrentPosition(XDebugSession session, VirtualFile file, int line) throws IOException {
    XSourcePosition position = session.getCurrentPosition();
    if (position == null) throw XDebuggerTestUtil.notPaused(session);
    assertEquals(file.getPath() + ":" + line, position.getFile().getPath() + ":" + position.getLine());
  }

  public static void assertSourcePosition(XStackFrame frame, VirtualFile file, int line) {
    XSourcePosition position = frame.getSourcePosition();
    assertNotNull("No source position of " + frame, position);
    assertEquals(file.getPath() + ":" + line, position.getFile().getPath() + ":" + position.getLine());
  }

  public static void assertBreakpointValidity(Project project, VirtualFile file, int line, boolean validity, boolean pending,
                                              String errorMessage, Class<? extends XBreakpointType<?>> type) {
    throw new AssertionError("The stand-in debugger stops nowhere, so it reports no breakpoint at " + file.getPath() + ":" + line);
  }

  /** Adds a breakpoint of the type with the properties. */
  public static <P, T extends XBreakpointType<P>> XBreakpoint<P> insertBreakpoint(Project project, P properties, Class<T> type) {
    return XDebuggerManager.getInstance(project).getBreakpointManager()
      .addBreakpoint(XBreakpointType.EXTENSION_POINT_NAME.findExtension(type), properties);
  }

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

  public static Pair<List<XStackFrame>, String> collectFramesWithError(XExecutionStack stack, long timeoutMillis) {
    throw noFrames();
  }

  public static List<XValue> collectChildren(XValueContainer container) {
    throw noFrames();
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

  /** Checks the named variable's presentation; a null expectation is not checked. */
  public static void assertVariable(List<XValue> vars, String name, String type, String value, Boolean hasChildren) {
    assertVariableValueMatches(XDebuggerTestUtil.findVar(vars, name), name, type, value == null ? null : Pattern.quote(value), hasChildren, null);
  }

  public static void assertVariableValue(List<XValue> vars, String name, String value) {
    assertVariable(vars, name, null, value, null);
  }

  public static void assertVariableValueMatches(List<XValue> vars, String name, String valuePattern) {
    assertVariableValueMatches(XDebuggerTestUtil.findVar(vars, name), name, null, valuePattern, null, null);
  }

  /** Checks the value's name and presentation; a null expectation is not checked. */
  public static void assertVariableValueMatches(XValue var, String name, String type, String valuePattern, Boolean hasChildren, Icon icon) {
    if (name != null) assertEquals(name, ((XNamedValue)var).getName());
    CompletableFuture<Object[]> presentation = new CompletableFuture<>();
    var.computePresentation((aIcon, aType, aValue, aHasChildren) -> presentation.complete(new Object[]{aIcon, aType, aValue, aHasChildren}),
                            XValuePlace.TREE);
    Object[] actual = XDebuggerTestUtil.waitFor(presentation, TIMEOUT_MILLIS);
    if (icon != null) assertEquals(icon, actual[0]);
    if (type != null) assertEquals(type, actual[1]);
    if (valuePattern != null) assertTrue("Value " + actual[2] + " does not match " + valuePattern, String.valueOf(actual[2]).matches(valuePattern));
    if (hasChildren != null) assertEquals(hasChildren, actual[3]);
  }

  public static void disposeDebugSession(XDebugSessionImpl session) {
    session.stop();
  }

  public static void removeAllBreakpoints(Project project) {
    XBreakpointManager manager = XDebuggerManager.getInstance(project).getBreakpointManager();
    for (XBreakpoint<?> each : manager.getAllBreakpoints()) manager.removeBreakpoint(each);
  }

  public static Pair<List<XValue>, String> collectChildrenWithError(XStackFrame frame) {
    throw noFrames();
  }

  public static String getFramePresentation(XStackFrame frame) {
    throw noFrames();
  }

  private static AssertionError noFrames() {
    return new AssertionError("The stand-in debugger stops nowhere, so it has no frames");
  }
}
