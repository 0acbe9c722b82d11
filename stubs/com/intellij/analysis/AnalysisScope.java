// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.analysis;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;

import java.util.Collection;
import java.util.List;

/** The files of a project that an analysis covers. */
public class AnalysisScope {
  private final List<VirtualFile> myFiles;

  public AnalysisScope(Project project, Collection<VirtualFile> files) {
    myFiles = List.copyOf(files);
  }

  /** Hands each file to the processor until it answers false. */
  public boolean accept(Processor<? super VirtualFile> processor) {
    for (VirtualFile file : myFiles) {
      if (!processor.process(file)) return false;
    }
    return true;
  }

  public int getFileCount() {
    return myFiles.size();
  }
}
