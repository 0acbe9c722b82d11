// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger;

public interface XExpression {
  String getExpression();
}
