// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;

@FunctionalInterface
public interface PsiElementProcessor<T extends PsiElement> {
  /** Answers false to stop the processing. */
  boolean execute(T element);
}
