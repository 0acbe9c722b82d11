// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.lang.Language;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.evaluation.EvaluationMode;

public class XExpressionImpl implements XExpression {
  private final String myExpression;

  /**
   * Keeps only the text, unlike IntelliJ, which also keeps the language, custom info and mode.
   */
  public XExpressionImpl(String expression, Language language, String customInfo, EvaluationMode mode) {
    myExpression = expression;
  }

  @Override
  public String getExpression() {
    return myExpression;
  }
}
