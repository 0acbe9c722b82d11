// Stand-in for the host IDE's class; holds only the members this project calls.
// Where a breakpoint was resolved; the stand-in debugger resolves none.
package com.jetbrains.cidr.execution.debugger.backend;

import com.jetbrains.cidr.execution.debugger.memory.Address;

public final class LLBreakpointLocation {
  private final String myId;
  private final Address myAddress;
  private final FileLocation myFileLocation;

  public LLBreakpointLocation(String id, Address address, FileLocation fileLocation) {
    myId = id;
    myAddress = address;
    myFileLocation = fileLocation;
  }

  public String getId() {
    return myId;
  }

  public Address getAddress() {
    return myAddress;
  }

  public FileLocation getFileLocation() {
    return myFileLocation;
  }
}
