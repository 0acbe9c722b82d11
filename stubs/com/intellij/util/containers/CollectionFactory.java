// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util.containers;

import java.util.Map;
import java.util.TreeMap;

public final class CollectionFactory {
  public static <V> Map<String, V> createCaseInsensitiveStringMap() {
    // Keys iterate sorted here; the IDE's map is hashed and keeps no order.
    return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  }
}
