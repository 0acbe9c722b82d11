// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution.debugger.backend;

import java.util.Objects;

public final class LLBreakpoint {
  private final int myId;
  private final String myFile;
  private final int myLine;
  private final String myCondition;

  public LLBreakpoint(int id, String file, int line, String condition) {
    myId = id;
    myFile = file;
    myLine = line;
    myCondition = condition;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LLBreakpoint breakpoint && myId == breakpoint.myId && myFile.equals(breakpoint.myFile) &&
           myLine == breakpoint.myLine && Objects.equals(myCondition, breakpoint.myCondition);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myId, myFile, myLine, myCondition);
  }

  @Override
  public String toString() {
    return "#" + myId + " " + myFile + ":" + myLine + (myCondition == null ? "" : " if " + myCondition);
  }
}
