// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.actions.newFile;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiFile;

public final class OCNewFileActionBase {
  /** Set on a project, it makes the files that the new-file action creates. */
  public static final Key<FileFactory> FILE_FACTORY = Key.create("FILE_FACTORY");

  public interface FileFactory {
    PsiFile createFileFromText(String fileName, FileType type, String text);
  }
}
