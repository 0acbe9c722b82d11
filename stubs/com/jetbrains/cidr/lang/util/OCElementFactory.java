// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.util;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.impl.OCExpressionImpl;
import com.jetbrains.cidr.lang.psi.impl.OCFileImpl;

public final class OCElementFactory {
  /** The text as an expression in the context of the file; the stand-in neither parses nor preprocesses it. */
  public static OCExpression expressionFromText(String text, PsiFile context, boolean isPhysical) {
    OCFileImpl file = new OCFileImpl(context.getProject(), context.getName(), text);
    return new OCExpressionImpl(file, file, new TextRange(0, text.length()), text);
  }
}
