// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.vfs.newvfs;

public class ManagingFS {
  private static final ManagingFS INSTANCE = new ManagingFS();

  public static ManagingFS getInstance() {
    return INSTANCE;
  }
}
