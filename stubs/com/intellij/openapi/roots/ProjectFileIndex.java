// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

/** The project's content is its folder. */
public class ProjectFileIndex {
  private final Project myProject;

  ProjectFileIndex(Project project) {
    myProject = project;
  }

  public boolean iterateContent(ContentIterator iterator) {
    VirtualFile root = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(new File(myProject.getBasePath()));
    return root == null || VfsUtil.processFileRecursivelyWithoutIgnored(root, iterator::processFile);
  }
}
