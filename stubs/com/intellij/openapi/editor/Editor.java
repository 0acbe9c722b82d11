// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * The host's Editor is an interface; this stub is a class.
 */
public class Editor extends UserDataHolderBase {
  private final Document myDocument;
  private final Project myProject;
  private final VirtualFile myFile;
  private final CaretModel myCaretModel;
  private final SelectionModel mySelectionModel;

  public Editor(Document document, Project project, VirtualFile file) {
    myDocument = document;
    myProject = project;
    myFile = file;
    myCaretModel = new CaretModel(document);
    mySelectionModel = new SelectionModel(myCaretModel);
  }

  public Document getDocument() {
    return myDocument;
  }

  public Project getProject() {
    return myProject;
  }

  public VirtualFile getVirtualFile() {
    return myFile;
  }

  public CaretModel getCaretModel() {
    return myCaretModel;
  }

  public SelectionModel getSelectionModel() {
    return mySelectionModel;
  }

  /**
   * Columns count characters, unlike the host, which widens tabs.
   */
  public LogicalPosition offsetToLogicalPosition(int offset) {
    int line = myDocument.getLineNumber(offset);
    return new LogicalPosition(line, offset - myDocument.getLineStartOffset(line));
  }
}
