// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.ui.breadcrumbs;

import com.intellij.psi.PsiElement;

public interface BreadcrumbsProvider {
  boolean acceptElement(PsiElement element);

  PsiElement getParent(PsiElement element);
}
