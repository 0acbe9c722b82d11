// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.find.findUsages;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.List;

/** Usages of an element are the references, other than the element itself, that resolve to it. */
public class FindUsagesHandler {
  private final PsiElement myElement;

  public FindUsagesHandler(PsiElement element) {
    myElement = element;
  }

  public PsiElement[] getPrimaryElements() {
    return new PsiElement[]{myElement};
  }

  public PsiElement[] getSecondaryElements() {
    return PsiElement.EMPTY_ARRAY;
  }

  public FindUsagesOptions getFindUsagesOptions(DataContext dataContext) {
    return new FindUsagesOptions();
  }

  /**
   * Walks the tree of each content file in scope and compares each element's single getReference()
   * result with the target by identity, where the host searches through ReferencesSearch.
   */
  public boolean processElementUsages(PsiElement element, Processor<? super UsageInfo> processor, FindUsagesOptions options) {
    List<VirtualFile> files = new ArrayList<>();
    ProjectRootManager.getInstance(element.getProject()).getFileIndex().iterateContent(file -> {
      if (!file.isDirectory() && (options.searchScope == null || options.searchScope.contains(file))) files.add(file);
      return true;
    });
    for (VirtualFile file : files) {
      PsiFile psiFile = PsiManager.getInstance(element.getProject()).findFile(file);
      if (psiFile != null && !process(psiFile.getChildren(), element, processor)) return false;
    }
    return true;
  }

  private static boolean process(PsiElement[] elements, PsiElement target, Processor<? super UsageInfo> processor) {
    for (PsiElement each : elements) {
      PsiReference reference = each.getReference();
      if (each != target && reference != null && reference.resolve() == target && !processor.process(new UsageInfo(each))) return false;
      if (!process(each.getChildren(), target, processor)) return false;
    }
    return true;
  }
}
