// Stand-in for the host IDE's class; holds only the members this project calls.
// The framework runs outside the host's products, so it is none of them.
package com.intellij.util;

public final class PlatformUtils {
  public static boolean isAppCode() {
    return false;
  }

  public static boolean isCLion() {
    return false;
  }
}
