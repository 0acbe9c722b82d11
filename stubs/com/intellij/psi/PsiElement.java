// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

public interface PsiElement {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  Project getProject();

  PsiFile getContainingFile();

  PsiElement getParent();

  PsiElement[] getChildren();

  /**
   * Taken from getChildren here, whereas the platform's getLastChild may give a leaf token that
   * getChildren leaves out.
   */
  default PsiElement getLastChild() {
    PsiElement[] children = getChildren();
    return children.length == 0 ? null : children[children.length - 1];
  }

  TextRange getTextRange();

  int getTextOffset();

  String getText();

  PsiReference getReference();

  void accept(PsiElementVisitor visitor);

  void acceptChildren(PsiElementVisitor visitor);

  PsiElement copy();

  boolean isValid();
}
