// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.ui.components.breadcrumbs;

import com.intellij.psi.PsiElement;
import com.intellij.ui.breadcrumbs.BreadcrumbsProvider;

public interface Crumb {
  final class Impl implements Crumb {
    private final PsiElement myElement;

    /**
     * The provider is ignored; the IDE's takes the crumb's text from it.
     */
    public Impl(BreadcrumbsProvider provider, PsiElement element) {
      myElement = element;
    }

    @Override
    public String toString() {
      return myElement.getText();
    }
  }
}
