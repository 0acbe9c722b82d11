// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.util;

import java.util.Objects;

public final class Comparing {
  /** Compares the strings, a null one first. */
  public static int compare(String s1, String s2) {
    return s1 == null ? (s2 == null ? 0 : -1) : s2 == null ? 1 : s1.compareTo(s2);
  }

  public static boolean equal(Object o1, Object o2) {
    return Objects.equals(o1, o2);
  }
}
