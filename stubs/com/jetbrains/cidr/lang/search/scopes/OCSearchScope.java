// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.search.scopes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class OCSearchScope {
  /** The files that the workspaces report as sources: under a source folder, or listed as sources of a configuration. */
  public static GlobalSearchScope getProjectSourcesScope(Project project) {
    return new GlobalSearchScope() {
      @Override
      public boolean contains(VirtualFile file) {
        File ioFile = VfsUtilCore.virtualToIoFile(file);
        for (OCRootsSynchronizer.RootsInfo info : OCRootsSynchronizer.getInstance(project).getRootsInfos()) {
          if (under(ioFile, info.additionalSources) || under(ioFile, info.generatedSources)) return true;
          if (info.configurations.stream().anyMatch(c -> c.getSources().containsKey(file))) return true;
        }
        return false;
      }
    };
  }

  /** The files that the workspaces list: the sources of their configurations, then their other files that are no folders. */
  public static Collection<VirtualFile> getExplicitlySpecifiedProjectSourceFiles(Project project) {
    Set<VirtualFile> result = new LinkedHashSet<>();
    for (OCRootsSynchronizer.RootsInfo info : OCRootsSynchronizer.getInstance(project).getRootsInfos()) {
      info.configurations.forEach(c -> result.addAll(c.getSources().keySet()));
      info.additionalSources.stream().filter(f -> f != null && f.isFile())
        .forEach(f -> result.add(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(f)));
    }
    return result;
  }

  static boolean under(File file, List<File> roots) {
    return roots.stream().anyMatch(root -> root != null && file.toPath().startsWith(root.toPath()));
  }
}
