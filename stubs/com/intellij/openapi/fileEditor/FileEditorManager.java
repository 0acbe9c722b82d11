// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in opens no editor tabs, so there is none to close.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class FileEditorManager {
  public static FileEditorManager getInstance(Project project) {
    return project.getService(FileEditorManager.class);
  }

  public void closeFile(VirtualFile file) {
  }
}
