// Stand-in for the host IDE's class; holds only the members this project calls.
// It answers from the roots that the workspaces report. A file is in the project's sources as
// OCSearchScope.getProjectSourcesScope has it. It lies in a library when it is under a headers search path of a
// configuration that is outside the content roots, or under a system one inside them where the workspace registers
// those as libraries; a file of the project's sources is in no library.
package com.jetbrains.cidr.lang.search.scopes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OCSearchScopeService {
  private final Project myProject;

  public OCSearchScopeService(Project project) {
    myProject = project;
  }

  public static OCSearchScopeService getInstance(Project project) {
    return project.getService(OCSearchScopeService.class);
  }

  public boolean isInProjectSources(PsiElement element) {
    return OCSearchScope.getProjectSourcesScope(myProject).contains(element.getContainingFile().getVirtualFile());
  }

  public boolean isInProjectSourcesOrLibraries(PsiElement element) {
    return isInProjectSources(element) || isUnderLibraryRoot(element);
  }

  public boolean isInLibraries(PsiElement element) {
    return !isInProjectSources(element) && isUnderLibraryRoot(element);
  }

  private boolean isUnderLibraryRoot(PsiElement element) {
    File file = VfsUtilCore.virtualToIoFile(element.getContainingFile().getVirtualFile());
    for (OCRootsSynchronizer.RootsInfo info : OCRootsSynchronizer.getInstance(myProject).getRootsInfos()) {
      for (HeadersSearchPath path : headersSearchPaths(info.configurations)) {
        File root = new File(path.getPath());
        boolean library = !OCSearchScope.under(root, info.contentRoots) ||
                          info.registerSystemHeaderRootUnderContentRootAsLibraries && path.getKind() == HeadersSearchPath.Kind.SYSTEM;
        if (library && OCSearchScope.under(file, List.of(root))) return true;
      }
    }
    return false;
  }

  /** The headers search paths of the configurations: of their language kinds and of their sources. */
  private static List<HeadersSearchPath> headersSearchPaths(List<OCResolveConfiguration> configurations) {
    List<OCCompilerSettings> settings = new ArrayList<>();
    for (OCResolveConfiguration configuration : configurations) {
      for (CLanguageKind kind : CLanguageKind.values()) settings.add(configuration.getCompilerSettings(kind, null));
      configuration.getSources().forEach((file, kind) -> settings.add(configuration.getCompilerSettings(kind, file)));
    }
    List<HeadersSearchPath> result = new ArrayList<>();
    for (OCCompilerSettings each : settings) {
      if (each.getHeadersSearchPaths() != null) result.addAll(each.getHeadersSearchPaths());
    }
    return result;
  }
}
