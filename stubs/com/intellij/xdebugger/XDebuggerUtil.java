// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;

public class XDebuggerUtil {
  private static final XDebuggerUtil INSTANCE = new XDebuggerUtil();

  public static XDebuggerUtil getInstance() {
    return INSTANCE;
  }

  /** The position at the line of the file, counted from 0. */
  public XSourcePosition createPosition(VirtualFile file, int line) {
    // A null file still gives a position here, unlike IntelliJ, which returns null for it.
    return new XSourcePosition() {
      @Override
      public VirtualFile getFile() {
        return file;
      }

      @Override
      public int getLine() {
        return line;
      }

      @Override
      public String toString() {
        return file.getPath() + ":" + line;
      }
    };
  }
}
