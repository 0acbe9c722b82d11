// Stand-in for the host IDE's class; holds only the members this project calls.
// The addresses from the start to the end, both included.
package com.jetbrains.cidr.execution.debugger.memory;

public final class AddressRange {
  private final Address myStart;
  private final Address myEnd;

  public AddressRange(Address start, Address end) {
    myStart = start;
    myEnd = end;
  }

  /** The number of bytes in the range. */
  public long getSize() {
    return myEnd.getUnsignedValue() - myStart.getUnsignedValue() + 1;
  }

  @Override
  public String toString() {
    return myStart + ".." + myEnd;
  }
}
