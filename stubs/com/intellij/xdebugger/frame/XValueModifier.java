// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XExpression;

public abstract class XValueModifier {
  /** Sets the value to the expression's; the callback hears that it was set or why not. */
  public abstract void setValue(XExpression expression, XModificationCallback callback);

  public interface XModificationCallback {
    void valueModified();

    void errorOccurred(String errorMessage);
  }
}
