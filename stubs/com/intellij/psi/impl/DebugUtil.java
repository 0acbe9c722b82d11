// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.psi.impl;

import com.intellij.psi.PsiElement;

public final class DebugUtil {
  /** The element and its descendants, one per line, indented by depth; the stand-in's trees hold no whitespace. */
  public static String psiToString(PsiElement element, boolean skipWhitespaces) {
    StringBuilder result = new StringBuilder();
    append(result, element, 0);
    return result.toString();
  }

  private static void append(StringBuilder result, PsiElement element, int depth) {
    result.append("  ".repeat(depth)).append(element).append('\n');
    for (PsiElement child : element.getChildren()) append(result, child, depth + 1);
  }
}
