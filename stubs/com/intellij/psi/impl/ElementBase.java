// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.psi.impl;

import com.intellij.psi.PsiElement;

import javax.swing.Icon;

/** The base of the stand-in's elements, which carry no icons. */
public abstract class ElementBase implements PsiElement {
  protected Icon getBaseIcon() {
    return null;
  }

  public Icon getElementIcon(int flags) {
    return null;
  }
}
