// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in has no workspace model cache.
package com.intellij.workspaceModel.ide.impl;

import com.intellij.openapi.Disposable;

public final class WorkspaceModelCacheImpl {
  public static void forceEnableCaching(Disposable disposable) {
  }
}
