// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util;

public final class ExceptionUtil {
  /** Whether the throwable or one of its causes is of the class. */
  public static boolean causedBy(Throwable t, Class<?> aClass) {
    for (Throwable each = t; each != null; each = each.getCause()) {
      if (aClass.isInstance(each)) return true;
    }
    return false;
  }

  /** Throws the given throwable as it is, checked or not. */
  public static void rethrow(Throwable t) {
    ExceptionUtil.<RuntimeException>sneakyThrow(t);
  }

  @SuppressWarnings("unchecked")
  private static <E extends Throwable> void sneakyThrow(Throwable t) throws E {
    throw (E)t;
  }
}
