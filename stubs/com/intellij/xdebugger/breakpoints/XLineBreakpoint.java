// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.vfs.VirtualFile;

public final class XLineBreakpoint<P> extends XBreakpoint<P> {
  private final VirtualFile myFile;
  private final int myLine;

  XLineBreakpoint(VirtualFile file, int line, P properties) {
    super(properties);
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
