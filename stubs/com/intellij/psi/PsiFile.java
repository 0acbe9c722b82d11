// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
  String getName();

  VirtualFile getVirtualFile();

  FileViewProvider getViewProvider();

  Language getLanguage();

  /** The innermost element whose range holds the character at the offset, or null. */
  PsiElement findElementAt(int offset);

  void clearCaches();
}
