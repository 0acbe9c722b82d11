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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.fail;

public final class XDebuggerTestUtil {
  public static void waitForSwing() throws InterruptedException {
    XDebuggerAssertions.waitForSwing();
  }

  /** The future's result; fails when it fails or does not come in time. */
  public static <T> T waitFor(Future<T> future, long timeoutMillis) {
    try {
      return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
    }
    catch (ExecutionException e) {
      throw new AssertionError(e.getCause());
    }
    catch (TimeoutException e) {
      throw new AssertionError("Timeout (" + timeoutMillis + " ms) while waiting for " + future);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new AssertionError(e);
    }
  }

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

  /** Collects the frames a stack hands in, up to the last ones or an error. */
  public static class XTestStackFrameContainer implements XExecutionStack.XStackFrameContainer {
    public volatile XStackFrame frameToSelect;
    private final List<XStackFrame> myFrames = new CopyOnWriteArrayList<>();
    private final CompletableFuture<String> myEnd = new CompletableFuture<>();

    @Override
    public void addStackFrames(List<? extends XStackFrame> frames, XStackFrame toSelect, boolean last) {
      myFrames.addAll(frames);
      if (toSelect != null) frameToSelect = toSelect;
      if (last) myEnd.complete(null);
    }

    @Override
    public void errorOccurred(String errorMessage) {
      myEnd.complete(errorMessage);
    }

    /** The frames and the error, once the last frames or an error came. */
    public Pair<List<XStackFrame>, String> waitFor(long timeoutMillis) {
      String error = XDebuggerTestUtil.waitFor(myEnd, timeoutMillis);
      return Pair.create(List.copyOf(myFrames), error);
    }
  }

  public static XTestValueNode computePresentation(XValue value) {
    return XDebuggerAssertions.computePresentation(value);
  }

  static AssertionError notPaused(XDebugSession session) {
    return new AssertionError("Session " + session + " is not paused: the stand-in debugger stops nowhere");
  }
}
