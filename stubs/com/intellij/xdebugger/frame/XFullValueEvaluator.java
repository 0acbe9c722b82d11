// Stand-in for the host IDE's class; holds only the members this project calls.
// Computes the full text of a value whose shown text is cut short.
package com.intellij.xdebugger.frame;

public abstract class XFullValueEvaluator {
  public abstract void startEvaluation(XFullValueEvaluationCallback callback);

  /** Whether the full value is shown in a popup. */
  public boolean isShowValuePopup() {
    return true;
  }

  public interface XFullValueEvaluationCallback {
    void evaluated(String fullValue);
  }
}
