// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.util;

import java.util.Objects;

public final class Comparing {
  public static boolean equal(Object o1, Object o2) {
    return Objects.equals(o1, o2);
  }
}
