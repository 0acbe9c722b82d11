// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElementVisitor;

public abstract class LocalInspectionTool extends InspectionProfileEntry {
  /** The visitor that reports the problems of each element it visits to the holder. */
  public abstract PsiElementVisitor buildVisitor(ProblemsHolder holder, boolean isOnTheFly);
}
