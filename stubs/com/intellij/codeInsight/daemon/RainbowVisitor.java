// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInsight.daemon;

import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

/** Colours each name by its identity: a language's visitor says which files it suits and visits their elements. */
public abstract class RainbowVisitor {
  public abstract boolean suitableForFile(PsiFile file);

  public abstract void visit(PsiElement element);

  /** Runs the action, which visits the file's elements; answers whether the analysis ran to its end. */
  public boolean analyze(PsiFile file, boolean updateWholeFile, HighlightInfoHolder holder, Runnable action) {
    action.run();
    return true;
  }
}
