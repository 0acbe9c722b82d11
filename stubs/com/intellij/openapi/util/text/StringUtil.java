// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.util.text;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StringUtil {
  public static String join(Collection<?> items, String separator) {
    return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
  }

  public static <T> String join(T[] items, Function<? super T, String> f, String separator) {
    return Arrays.stream(items).map(f).collect(Collectors.joining(separator));
  }

  /** The name with its first letter lower-cased, unless it starts with two capitals, like "URL". */
  public static boolean containsIgnoreCase(String where, String what) {
    return where.toLowerCase(Locale.ROOT).contains(what.toLowerCase(Locale.ROOT));
  }

  /** The parts of the text between separators, the empty ones left out. */
  public static List<String> split(String text, String separator) {
    return Arrays.stream(text.split(Pattern.quote(separator))).filter(part -> !part.isEmpty()).toList();
  }

  public static String decapitalize(String name) {
    if (name.isEmpty() || name.length() > 1 && Character.isUpperCase(name.charAt(1)) && Character.isUpperCase(name.charAt(0))) return name;
    return Character.toLowerCase(name.charAt(0)) + name.substring(1);
  }

  public static String convertLineSeparators(String text) {
    return text.replace("\r\n", "\n").replace('\r', '\n');
  }

  public static String trimStart(String s, String prefix) {
    return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
  }

  public static String nullize(String s) {
    return s == null || s.isEmpty() ? null : s;
  }

  public static boolean equalsIgnoreCase(CharSequence s1, CharSequence s2) {
    return s1 == null ? s2 == null : s2 != null && s1.toString().equalsIgnoreCase(s2.toString());
  }

  public static boolean startsWithIgnoreCase(String str, String prefix) {
    return str.regionMatches(true, 0, prefix, 0, prefix.length());
  }
}
