// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.find.findUsages;

import com.intellij.psi.PsiElement;

public class FindUsagesManager {
  public FindUsagesHandler getFindUsagesHandler(PsiElement element, boolean forHighlightUsages) {
    return new FindUsagesHandler(element);
  }
}
