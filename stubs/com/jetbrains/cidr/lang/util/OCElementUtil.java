// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.util;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.psi.OCMacroCall;

import java.util.List;

public final class OCElementUtil {
  /** Adds every descendant of the element, parents before their children. */
  public static void fillChildrenRecursive(PsiElement element, List<PsiElement> result) {
    for (PsiElement child : element.getChildren()) {
      result.add(child);
      fillChildrenRecursive(child, result);
    }
  }

  /** The stand-in does not preprocess, so no element comes from a macro call. */
  public static OCMacroCall getElementMacroCall(PsiElement element) {
    return null;
  }
}
