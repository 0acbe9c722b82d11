// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiElement;

public interface OCReferenceElement extends OCElement {
  String getName();

  PsiElement resolve();
}
