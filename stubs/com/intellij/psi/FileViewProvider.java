// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;

public class FileViewProvider {
  private final PsiFile myFile;

  public FileViewProvider(PsiFile file) {
    myFile = file;
  }

  public VirtualFile getVirtualFile() {
    return myFile.getVirtualFile();
  }

  /** The file's tree in the language; the stand-in builds one tree per file. */
  public PsiFile getPsi(Language language) {
    return myFile.getLanguage().equals(language) ? myFile : null;
  }
}
