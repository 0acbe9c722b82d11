// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in language engine highlights nothing, so the holder keeps nothing.
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.psi.PsiFile;

public class HighlightInfoHolder {
  public HighlightInfoHolder(PsiFile file) {
  }
}
