// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.PsiElementBase;
import com.jetbrains.cidr.lang.psi.OCLiteralExpression;
import com.jetbrains.cidr.lang.psi.visitors.OCRecursiveVisitor;

/**
 * Unquotes a token that starts with a quote. Only \n, \t, \r and \0 are decoded, and any other
 * escaped character stands for itself, so '\q' gives q.
 */
public class OCLiteralExpressionImpl extends PsiElementBase implements OCLiteralExpression {
  public OCLiteralExpressionImpl(PsiFile file, TextRange range, String text) {
    super(file, file, range, text);
  }

  @Override
  public String getUnescapedLiteralText() {
    String text = getText();
    char quote = text.charAt(0);
    if (quote != '"' && quote != '\'') return text;
    StringBuilder result = new StringBuilder();
    int end = text.length() > 1 && text.charAt(text.length() - 1) == quote ? text.length() - 1 : text.length();
    for (int i = 1; i < end; i++) {
      char c = text.charAt(i);
      if (c == '\\' && i + 1 < end) {
        c = text.charAt(++i);
        c = switch (c) {
          case 'n' -> '\n';
          case 't' -> '\t';
          case 'r' -> '\r';
          case '0' -> '\0';
          default -> c;
        };
      }
      result.append(c);
    }
    return result.toString();
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    if (visitor instanceof OCRecursiveVisitor ocVisitor) ocVisitor.visitOCElement(this);
    else visitor.visitElement(this);
  }
}
