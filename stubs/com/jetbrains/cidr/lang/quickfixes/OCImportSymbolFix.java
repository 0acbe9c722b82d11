// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.quickfixes;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiFile;

public abstract class OCImportSymbolFix implements IntentionAction {
  public abstract Iterable<AutoImportItem> getAutoImportItems();

  /** The popup's title, and whether it has more to show than fits. */
  public abstract Pair<String, Boolean> getText(boolean forPopup);

  public interface AutoImportItem {
    void invoke(Project project, PsiFile file);

    Pair<String, String> getTitleAndLocation();
  }
}
