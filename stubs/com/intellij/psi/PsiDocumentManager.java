// Stand-in for the host IDE's class; holds only the members this project calls.
// Trees are read from the documents' text directly, so there is nothing to commit.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiDocumentManager {
  private final Project myProject;

  public PsiDocumentManager(Project project) {
    myProject = project;
  }

  public static PsiDocumentManager getInstance(Project project) {
    return project.getService(PsiDocumentManager.class);
  }

  public Document getDocument(PsiFile file) {
    return file.getVirtualFile() == null ? null : FileDocumentManager.getInstance().getDocument(file.getVirtualFile());
  }

  /** The stand-in loads every document on demand, so the cached document is the document. */
  public Document getCachedDocument(PsiFile file) {
    return getDocument(file);
  }

  public PsiFile getPsiFile(Document document) {
    VirtualFile file = FileDocumentManager.getInstance().getFile(document);
    return file == null ? null : PsiManager.getInstance(myProject).findFile(file);
  }

  public void commitDocument(Document document) {
  }

  public void commitAllDocuments() {
  }
}
