// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.symbols;

import com.intellij.psi.PsiElement;

/** Where a name is resolved: the file of an element. */
public class OCResolveContext {
  private final PsiElement myElement;

  private OCResolveContext(PsiElement element) {
    myElement = element;
  }

  public static OCResolveContext forPsi(PsiElement element) {
    return new OCResolveContext(element);
  }

  public PsiElement getElement() {
    return myElement;
  }
}
