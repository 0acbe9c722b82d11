// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.usageView;

import com.intellij.openapi.util.Segment;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class UsageInfo {
  private final PsiElement myElement;

  public UsageInfo(PsiElement element) {
    myElement = element;
  }

  public PsiElement getElement() {
    return myElement;
  }

  public PsiFile getFile() {
    return myElement.getContainingFile();
  }

  public VirtualFile getVirtualFile() {
    return getFile().getVirtualFile();
  }

  public Segment getSegment() {
    return myElement.getTextRange();
  }
}
