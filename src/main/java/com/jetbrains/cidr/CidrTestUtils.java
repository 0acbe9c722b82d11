package com.jetbrains.cidr;

public final class CidrTestUtils {
  private CidrTestUtils() {
  }

  /** Whether the second C/C++ language engine is present; the host stand-in has none. */
  public static boolean hasRadler() {
    return false;
  }
}
