// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution.debugger.backend;

import java.util.Objects;

public final class FileLocation {
  private final String myFile;
  private final int myLine;

  public FileLocation(String file, int line) {
    myFile = file;
    myLine = line;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FileLocation location && myFile.equals(location.myFile) && myLine == location.myLine;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFile, myLine);
  }

  @Override
  public String toString() {
    return myFile + ":" + myLine;
  }
}
