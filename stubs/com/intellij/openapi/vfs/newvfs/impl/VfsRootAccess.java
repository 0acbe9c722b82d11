// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in file system checks no roots, so there is nothing to allow.
package com.intellij.openapi.vfs.newvfs.impl;

import com.intellij.openapi.Disposable;

public final class VfsRootAccess {
  public static void allowRootAccess(Disposable disposable, String... roots) {
  }
}
