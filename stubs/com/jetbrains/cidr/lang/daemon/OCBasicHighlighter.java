// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in language engine reports nothing.
package com.jetbrains.cidr.lang.daemon;

import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.psi.PsiElement;

public class OCBasicHighlighter implements Annotator {
  @Override
  public void annotate(PsiElement element, AnnotationHolder holder) {
  }
}
