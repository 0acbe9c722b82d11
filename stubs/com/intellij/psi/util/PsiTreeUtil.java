// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;

public final class PsiTreeUtil {
  /** The nearest strict ancestor of the element that is of the class, or null. */
  public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> aClass) {
    if (element == null) return null;
    for (PsiElement parent = element.getParent(); parent != null; parent = parent.getParent()) {
      if (aClass.isInstance(parent)) return aClass.cast(parent);
    }
    return null;
  }
}
