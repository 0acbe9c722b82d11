// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util;

import java.util.Arrays;
import java.util.Objects;

public final class ArrayUtil {
  /**
   * Copies even when one array is empty; IntelliJ's version then returns the other array itself.
   */
  public static <T> T[] mergeArrays(T[] a1, T[] a2) {
    T[] result = Arrays.copyOf(a1, a1.length + a2.length);
    System.arraycopy(a2, 0, result, a1.length, a2.length);
    return result;
  }

  public static <T> T[] append(T[] array, T element) {
    T[] result = Arrays.copyOf(array, array.length + 1);
    result[array.length] = element;
    return result;
  }

  public static <T> T[] prepend(T element, T[] array) {
    T[] result = Arrays.copyOf(array, array.length + 1);
    System.arraycopy(array, 0, result, 1, array.length);
    result[0] = element;
    return result;
  }

  @SafeVarargs
  public static <T> boolean contains(T element, T... array) {
    for (T each : array) {
      if (Objects.equals(each, element)) return true;
    }
    return false;
  }
}
