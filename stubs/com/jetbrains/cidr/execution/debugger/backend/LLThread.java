// Stand-in for the host IDE's class; holds only the members this project calls.
// A thread of a stopped program; the stand-in debugger stops nowhere, so it makes none.
package com.jetbrains.cidr.execution.debugger.backend;

public final class LLThread {
  private final long myId;
  private final String myDisplayName;
  private final String myState;

  public LLThread(long id, String displayName, String state) {
    myId = id;
    myDisplayName = displayName;
    myState = state;
  }

  public long getId() {
    return myId;
  }

  public String getDisplayName() {
    return myDisplayName;
  }

  public String getState() {
    return myState;
  }

  @Override
  public String toString() {
    return "Thread " + myId;
  }
}
