// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInspection;

import com.intellij.codeInsight.intention.IntentionAction;

public class IntentionWrapper implements LocalQuickFix {
  private final IntentionAction myAction;

  public IntentionWrapper(IntentionAction action) {
    myAction = action;
  }

  public IntentionAction getAction() {
    return myAction;
  }
}
