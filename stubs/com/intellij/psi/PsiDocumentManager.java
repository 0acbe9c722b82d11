// Stand-in for the host IDE's class; holds only the members this project calls.
// Trees are read from the documents' text directly, so there is nothing to commit.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;

public class PsiDocumentManager {
  public static PsiDocumentManager getInstance(Project project) {
    return project.getService(PsiDocumentManager.class);
  }

  public Document getDocument(PsiFile file) {
    return file.getVirtualFile() == null ? null : FileDocumentManager.getInstance().getDocument(file.getVirtualFile());
  }

  public void commitDocument(Document document) {
  }

  public void commitAllDocuments() {
  }
}
