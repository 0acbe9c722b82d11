// Stand-in for the host IDE's test class; holds only the members this project calls.
// The stand-in sessions never pause, so what takes the threads, frames or values of a paused session fails.
package com.intellij.xdebugger;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.openapi.util.Pair;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XNamedValue;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValue;

import java.util.Collection;
import java.util.List;

import static org.junit.Assert.fail;

public final class XDebuggerTestUtil {
  public static String getConsoleText(ConsoleViewImpl console) {
    return console.getText();
  }

  public static List<XStackFrame> collectFrames(XDebugSession session) {
    throw notPaused(session);
  }

  public static List<XStackFrame> collectFrames(XExecutionStack stack, XDebugSession session) {
    throw notPaused(session);
  }

  public static List<XExecutionStack> collectThreads(XDebugSession session) {
    throw notPaused(session);
  }

  public static Pair<XValue, String> evaluate(XDebugSession session, String expression, long timeoutMillis) {
    throw notPaused(session);
  }

  /** The named value of the name; fails when there is none. */
  public static XValue findVar(Collection<XValue> vars, String name) {
    for (XValue each : vars) {
      if (each instanceof XNamedValue named && named.getName().equals(name)) return each;
    }
    fail("No variable " + name + " among " + vars);
    return null;
  }

  public static XTestValueNode computePresentation(XValue value) {
    return XDebuggerAssertions.computePresentation(value);
  }

  static AssertionError notPaused(XDebugSession session) {
    return new AssertionError("Session " + session + " is not paused: the stand-in debugger stops nowhere");
  }
}
