// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in caches no resolve roots, so there is nothing to invalidate.
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class OCResolveRootAndConfigurationCache {
  public static OCResolveRootAndConfigurationCache getInstance(Project project) {
    return project.getService(OCResolveRootAndConfigurationCache.class);
  }

  public void invalidateFor(VirtualFile file) {
  }
}
