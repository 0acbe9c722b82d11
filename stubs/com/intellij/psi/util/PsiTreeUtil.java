// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.search.PsiElementProcessor;

public final class PsiTreeUtil {
  /** Hands the element and then, depth first, each of its descendants to the processor, until it answers false. */
  public static boolean processElements(PsiElement element, PsiElementProcessor<PsiElement> processor) {
    if (element == null) return true;
    if (!processor.execute(element)) return false;
    for (PsiElement child : element.getChildren()) {
      if (!processElements(child, processor)) return false;
    }
    return true;
  }

  /** The nearest strict ancestor of the element that is of the class, or null. */
  public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> aClass) {
    if (element == null) return null;
    // Climbs past the file; the IDE's version stops there.
    for (PsiElement parent = element.getParent(); parent != null; parent = parent.getParent()) {
      if (aClass.isInstance(parent)) return aClass.cast(parent);
    }
    return null;
  }
}
