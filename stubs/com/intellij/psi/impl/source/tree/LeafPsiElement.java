// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.psi.impl.source.tree;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.PsiElementBase;

/** A token. */
public class LeafPsiElement extends PsiElementBase {
  public LeafPsiElement(PsiFile file, PsiElement parent, TextRange range, String text) {
    super(file, parent, range, text);
  }
}
