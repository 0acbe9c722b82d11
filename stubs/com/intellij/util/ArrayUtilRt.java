// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util;

import java.util.Collection;

public final class ArrayUtilRt {
  public static String[] toStringArray(Collection<String> collection) {
    return collection.toArray(new String[0]);
  }
}
