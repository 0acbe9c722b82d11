// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger.evaluation;

public enum EvaluationMode {
  EXPRESSION
}
