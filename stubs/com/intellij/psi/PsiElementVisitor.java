// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.psi;

public abstract class PsiElementVisitor {
  public void visitElement(PsiElement element) {
  }
}
