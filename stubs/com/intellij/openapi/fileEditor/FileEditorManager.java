// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in opens no editor tabs, so there is none to close: an editor it opens is one over the file's document.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class FileEditorManager {
  public static FileEditorManager getInstance(Project project) {
    return project.getService(FileEditorManager.class);
  }

  public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
    Editor editor = new Editor(FileDocumentManager.getInstance().getDocument(descriptor.file()), descriptor.project(), descriptor.file());
    editor.getCaretModel().moveToOffset(descriptor.offset());
    return editor;
  }

  public void closeFile(VirtualFile file) {
  }
}
