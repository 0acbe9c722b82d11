// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.util.text;

public class StringUtil {
  public static boolean equalsIgnoreCase(CharSequence s1, CharSequence s2) {
    return s1 == null ? s2 == null : s2 != null && s1.toString().equalsIgnoreCase(s2.toString());
  }

  public static boolean startsWithIgnoreCase(String str, String prefix) {
    return str.regionMatches(true, 0, prefix, 0, prefix.length());
  }
}
