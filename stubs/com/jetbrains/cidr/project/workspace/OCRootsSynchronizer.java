// Stand-in for the host IDE's class; holds only the members this project calls.
// Keeps, per project, the roots that each workspace last reported.
package com.jetbrains.cidr.project.workspace;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OCRootsSynchronizer {
  private final Map<CidrWorkspace, RootsInfo> myRoots = new ConcurrentHashMap<>();

  public static OCRootsSynchronizer getInstance(Project project) {
    return project.getService(OCRootsSynchronizer.class);
  }

  void update(CidrWorkspace workspace, RootsInfo info) {
    if (info == null) myRoots.remove(workspace);
    else myRoots.put(workspace, info);
  }

  public Collection<RootsInfo> getRootsInfos() {
    return myRoots.values();
  }

  public static class RootsInfo {
    public final List<OCResolveConfiguration> configurations;
    public final List<File> contentRoots;
    public final List<File> additionalSources;
    public final List<File> generatedSources;
    public boolean registerSystemHeaderRootUnderContentRootAsLibraries;

    RootsInfo(List<OCResolveConfiguration> configurations, List<File> contentRoots, List<File> additionalSources, List<File> generatedSources) {
      this.configurations = configurations;
      this.contentRoots = contentRoots;
      this.additionalSources = additionalSources;
      this.generatedSources = generatedSources;
    }
  }
}
