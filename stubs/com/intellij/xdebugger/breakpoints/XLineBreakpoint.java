// Stand-in for the host IDE's class; holds only the members this project calls.
// A line breakpoint; the stand-in breakpoints have no properties, so the type parameter, their type, is not used.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.vfs.VirtualFile;

public final class XLineBreakpoint<P> {
  private final VirtualFile myFile;
  private final int myLine;

  XLineBreakpoint(VirtualFile file, int line) {
    myFile = file;
    myLine = line;
  }

  public String getPresentableFilePath() {
    return myFile.getPath();
  }

  /** The line, counted from 0. */
  public int getLine() {
    return myLine;
  }

  boolean isAt(VirtualFile file, int line) {
    return myFile.equals(file) && myLine == line;
  }

  @Override
  public String toString() {
    return getPresentableFilePath() + ":" + myLine;
  }
}
