// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.project.workspace;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;

import java.io.File;
import java.util.List;

public abstract class CidrWorkspace {
  protected final Project myProject;
  protected File myContentRoot;
  private volatile boolean myInitialized;

  protected CidrWorkspace(Project project) {
    myProject = project;
  }

  public abstract String getClientKey();

  protected abstract OCRootsSynchronizer.RootsInfo collectRootsInfo(File contentRoot);

  protected File beforeUpdateContentRoots(File contentRoot) {
    return contentRoot;
  }

  public void initializeAndStart() {
    myInitialized = true;
  }

  public boolean isInitialized() {
    return myInitialized;
  }

  /** Hands the workspace's roots, as collectRootsInfo gives them, to the project's roots synchronizer. */
  public void updateContentRootsBlocking() {
    OCRootsSynchronizer.getInstance(myProject).update(this, collectRootsInfo(beforeUpdateContentRoots(myContentRoot)));
  }

  public void unload(boolean dispose) {
    myInitialized = false;
    if (!myProject.isDisposed()) OCRootsSynchronizer.getInstance(myProject).update(this, null);
  }

  public static OCRootsSynchronizer.RootsInfo createRootsInfo(List<OCResolveConfiguration> configurations,
                                                              List<File> contentRoots,
                                                              List<File> additionalSources,
                                                              List<File> generatedSources) {
    return new OCRootsSynchronizer.RootsInfo(configurations, contentRoots, additionalSources, generatedSources);
  }
}
