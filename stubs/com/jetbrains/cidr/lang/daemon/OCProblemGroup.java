// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.daemon;

import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.lang.annotation.ProblemGroup;
import com.intellij.psi.PsiElement;

public abstract class OCProblemGroup implements ProblemGroup {
  /** The actions that suppress the group's problems at the element. */
  public abstract SuppressIntentionAction[] getSuppressActions(PsiElement element);
}
