// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer;

public final class OCGeneratedSourcesFilter {
  /** The files of the base scope that lie under a generated-sources root of a workspace. */
  public static class GeneratedSourcesScope extends GlobalSearchScope {
    private final Project myProject;
    private final GlobalSearchScope myBaseScope;

    public GeneratedSourcesScope(Project project, GlobalSearchScope baseScope) {
      myProject = project;
      myBaseScope = baseScope;
    }

    @Override
    public boolean contains(VirtualFile file) {
      return myBaseScope.contains(file) && isGeneratedSource(myProject, file);
    }
  }

  /** Whether the file lies under a generated-sources root of a workspace. */
  public static boolean isGeneratedSource(Project project, VirtualFile file) {
    return OCRootsSynchronizer.getInstance(project).getRootsInfos().stream()
      .anyMatch(info -> info.generatedSources.stream().anyMatch(root -> VfsUtilCore.virtualToIoFile(file).toPath().startsWith(root.toPath())));
  }
}
