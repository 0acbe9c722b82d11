// Stand-in for the host IDE's class; holds only the members this project calls.
// A thread of a stopped program; the stand-in debugger stops nowhere, so it makes none.
package com.jetbrains.cidr.execution.debugger.backend;

public final class LLThread {
  private final long myId;

  public LLThread(long id) {
    myId = id;
  }

  public long getId() {
    return myId;
  }

  @Override
  public String toString() {
    return "Thread " + myId;
  }
}
