// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.psi;

public interface SmartPsiElementPointer<E extends PsiElement> {
  E getElement();
}
