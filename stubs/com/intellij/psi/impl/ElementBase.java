// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;

import javax.swing.Icon;

/** The base of the stand-in's elements, which carry no icons. */
public abstract class ElementBase implements PsiElement {
  @Override
  public PsiReference getReference() {
    return null;
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }

  @Override
  public void acceptChildren(PsiElementVisitor visitor) {
    for (PsiElement child : getChildren()) child.accept(visitor);
  }

  protected Icon getBaseIcon() {
    return null;
  }

  public Icon getElementIcon(int flags) {
    return null;
  }
}
