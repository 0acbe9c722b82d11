// Stand-in for the host IDE's test class; holds only the members this project calls.
// The stand-in sessions never pause, so what takes the position, frames or values of a paused session fails.
package com.intellij.xdebugger;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.XDebugSessionImpl;

import java.io.IOException;
import java.util.List;

public final class XDebuggerAssertions {
  /** Waits until the event dispatch thread has handled what was posted to it so far. */
  public static void waitForSwing() throws InterruptedException {
    ApplicationManager.getApplication().invokeAndWait(() -> { });
  }

  public static void assertCurrentPosition(XDebugSession session, VirtualFile file, int line) throws IOException {
    XSourcePosition position = session.getCurrentPosition();
    if (position == null) throw XDebuggerTestUtil.notPaused(session);
    org.junit.Assert.assertEquals(file.getPath() + ":" + line, position.getFile().getPath() + ":" + position.getLine());
  }

  public static void disposeDebugSession(XDebugSessionImpl session) {
    session.stop();
  }

  public static void removeAllBreakpoints(Project project) {
    XBreakpointManager manager = XDebuggerManager.getInstance(project).getBreakpointManager();
    for (XLineBreakpoint<?> each : manager.getAllBreakpoints()) manager.removeBreakpoint(each);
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
