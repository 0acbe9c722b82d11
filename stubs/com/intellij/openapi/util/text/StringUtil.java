// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.util.text;

import com.intellij.openapi.util.TextRange;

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

  public static boolean containsIgnoreCase(String where, String what) {
    return where.toLowerCase(Locale.ROOT).contains(what.toLowerCase(Locale.ROOT));
  }

  /** The name with its first letter lower-cased, unless it starts with two capitals, like "URL". */
  public static String decapitalize(String name) {
    if (name.isEmpty() || name.length() > 1 && Character.isUpperCase(name.charAt(1)) && Character.isUpperCase(name.charAt(0))) return name;
    return Character.toLowerCase(name.charAt(0)) + name.substring(1);
  }

  public static String convertLineSeparators(String text) {
    return text.replace("\r\n", "\n").replace('\r', '\n');
  }

  public static int parseInt(String string, int defaultValue) {
    try {
      return string == null ? defaultValue : Integer.parseInt(string);
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static boolean endsWithIgnoreCase(String str, String suffix) {
    return str.regionMatches(true, str.length() - suffix.length(), suffix, 0, suffix.length());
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

  public static final String EMPTY = "";

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static String repeat(String s, int count) {
    return s.repeat(count);
  }

  public static String repeatSymbol(char symbol, int count) {
    return String.valueOf(symbol).repeat(count);
  }

  /** The text cut to its first maxLength characters, with "..." after a cut if asked. */
  public static String first(String text, int maxLength, boolean appendEllipsis) {
    return text.length() <= maxLength ? text : text.substring(0, maxLength) + (appendEllipsis ? "..." : "");
  }

  public static String replaceSubstring(String string, TextRange range, String replacement) {
    return string.substring(0, range.getStartOffset()) + replacement + string.substring(range.getEndOffset());
  }

  public static String trim(String s) {
    return s == null ? null : s.trim();
  }

  public static String trimLeading(String string, char symbol) {
    int index = 0;
    while (index < string.length() && string.charAt(index) == symbol) index++;
    return string.substring(index);
  }

  public static String trimEnd(String s, String suffix) {
    return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
  }

  public static boolean isEmptyOrSpaces(String s) {
    return s == null || s.isBlank();
  }

  public static String defaultIfEmpty(String value, String defaultValue) {
    return value == null || value.isEmpty() ? defaultValue : value;
  }

  /** The pieces between the separators, less the empty ones. */
  public static List<String> split(String s, String separator) {
    return Arrays.stream(s.split(Pattern.quote(separator))).filter(piece -> !piece.isEmpty()).toList();
  }

  /** The text with backslash, double quote and control characters escaped, as unescapeStringCharacters reads them. */
  public static String escapeStringCharacters(String s) {
    StringBuilder result = new StringBuilder();
    for (char c : s.toCharArray()) {
      switch (c) {
        case '\\' -> result.append("\\\\");
        case '"' -> result.append("\\\"");
        case '\n' -> result.append("\\n");
        case '\t' -> result.append("\\t");
        case '\r' -> result.append("\\r");
        case '\b' -> result.append("\\b");
        case '\f' -> result.append("\\f");
        default -> result.append(Character.isISOControl(c) ? String.format("\\u%04x", (int)c) : String.valueOf(c));
      }
    }
    return result.toString();
  }

  /**
   * The text with its escapes replaced: a backslash before n, t, r, b or f gives that control character, before u and
   * four hex digits the character of that code, and before any other character the character itself.
   */
  public static String unescapeStringCharacters(String s) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\\' || i + 1 == s.length()) {
        result.append(c);
        continue;
      }
      char next = s.charAt(++i);
      switch (next) {
        case 'n' -> result.append('\n');
        case 't' -> result.append('\t');
        case 'r' -> result.append('\r');
        case 'b' -> result.append('\b');
        case 'f' -> result.append('\f');
        case 'u' -> {
          // Fewer than four hex digits after u throw here, unlike the IDE, which keeps the escape
          // as text.
          result.append((char)Integer.parseInt(s.substring(i + 1, i + 5), 16));
          i += 4;
        }
        default -> result.append(next);
      }
    }
    return result.toString();
  }
}
