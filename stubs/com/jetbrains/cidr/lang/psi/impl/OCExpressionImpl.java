// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.PsiElementBase;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.visitors.OCRecursiveVisitor;

/** An expression the stand-in does not analyse: a stretch of text. */
public class OCExpressionImpl extends PsiElementBase implements OCExpression {
  public OCExpressionImpl(PsiFile file, PsiElement parent, TextRange range, String text) {
    super(file, parent, range, text);
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    if (visitor instanceof OCRecursiveVisitor ocVisitor) ocVisitor.visitOCElement(this);
    else visitor.visitElement(this);
  }
}
