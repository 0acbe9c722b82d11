// Stand-in for the host IDE's class; holds only the members this project calls.
// Keeps one tree per file of the project; C-family files get the C/C++ stand-in's tree.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.PsiManagerEx;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.jetbrains.cidr.lang.OCFileTypeHelpers;
import com.jetbrains.cidr.lang.psi.impl.OCFileImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PsiManager {
  private final Project myProject;
  private final Map<VirtualFile, PsiFile> myFiles = new LinkedHashMap<>();

  protected PsiManager(Project project) {
    myProject = project;
  }

  public static PsiManager getInstance(Project project) {
    return project.getService(PsiManagerEx.class);
  }

  public synchronized PsiFile findFile(VirtualFile file) {
    if (!file.isValid() || file.isDirectory()) return null;
    return myFiles.computeIfAbsent(file, f -> OCFileTypeHelpers.isHeaderFile(f.getName()) || OCFileTypeHelpers.isSourceFile(f.getName())
                                              ? new OCFileImpl(myProject, f) : new PsiFileImpl(myProject, f));
  }

  /** Drops what the files' trees keep, so that they are built anew. */
  public void dropPsiCaches() {
    for (PsiFile file : getCachedFiles()) file.clearCaches();
  }

  public FileViewProvider findViewProvider(VirtualFile file) {
    PsiFile psiFile = findFile(file);
    return psiFile == null ? null : psiFile.getViewProvider();
  }

  protected synchronized List<PsiFile> getCachedFiles() {
    return new ArrayList<>(myFiles.values());
  }
}
