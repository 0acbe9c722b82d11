// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.List;

public class PsiManagerEx extends PsiManager {
  public PsiManagerEx(Project project) {
    super(project);
  }

  public static PsiManagerEx getInstanceEx(Project project) {
    return (PsiManagerEx)getInstance(project);
  }

  public FileManager getFileManager() {
    return this::getCachedFiles;
  }

  public interface FileManager {
    List<PsiFile> getAllCachedFiles();
  }
}
