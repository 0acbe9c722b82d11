// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in language engine reads no module maps: the cache holds none, so there is nothing to build, reload or reset.
package com.jetbrains.cidr.lang.modulemap.symbols;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

public class ModuleMapCache {
  public static ModuleMapCache getInstance(Project project) {
    return project.getService(ModuleMapCache.class);
  }

  public static void disableModuleCacheBuilding(Disposable parentDisposable) {
  }

  public static void setShouldReloadCache(Boolean shouldReload) {
  }

  public void reset() {
  }
}
