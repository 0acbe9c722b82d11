// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInspection;

import com.intellij.lang.annotation.ProblemGroup;
import com.intellij.psi.PsiElement;

public interface ProblemDescriptor {
  PsiElement getStartElement();

  PsiElement getEndElement();

  String getDescriptionTemplate();

  QuickFix[] getFixes();

  ProblemGroup getProblemGroup();
}
