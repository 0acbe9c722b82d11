// Stand-in for the host IDE's class; holds only the members this project calls.
// An address in the program's memory, an unsigned 64-bit number.
package com.jetbrains.cidr.execution.debugger.memory;

public final class Address {
  public static final Address MIN_VALUE = new Address(0);

  private final long myUnsignedValue;

  private Address(long unsignedValue) {
    myUnsignedValue = unsignedValue;
  }

  public static Address fromUnsignedLong(long value) {
    return new Address(value);
  }

  public Address plus(long offset) {
    return new Address(myUnsignedValue + offset);
  }

  public Address minus(long offset) {
    return new Address(myUnsignedValue - offset);
  }

  long getUnsignedValue() {
    return myUnsignedValue;
  }

  public boolean isNull() {
    return myUnsignedValue == 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Address address && address.myUnsignedValue == myUnsignedValue;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(myUnsignedValue);
  }

  @Override
  public String toString() {
    return "0x" + Long.toHexString(myUnsignedValue);
  }
}
