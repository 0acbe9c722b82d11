// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util;

import java.lang.reflect.Method;

public final class ReflectionUtil {
  /** The public method of the name and parameter types, the class's own or inherited; null when there is none. */
  public static Method getMethod(Class<?> aClass, String name, Class<?>... parameterTypes) {
    try {
      return aClass.getMethod(name, parameterTypes);
    }
    catch (NoSuchMethodException e) {
      return null;
    }
  }

  public static <T> T newInstance(Class<T> aClass) {
    try {
      var constructor = aClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }
}
