// Stand-in for the host IDE's class; holds only the members this project calls.
// A watchpoint set by a debugger, by its id.
package com.jetbrains.cidr.execution.debugger.backend;

public class LLWatchpoint {
  private final int myId;

  public LLWatchpoint(int id) {
    myId = id;
  }

  public int getId() {
    return myId;
  }

  public enum Lifetime {PERSISTENT}

  public enum AccessType {READ}
}
