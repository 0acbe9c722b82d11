// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class VfsUtil extends VfsUtilCore {
  public static void saveText(VirtualFile file, String text) throws IOException {
    file.setBinaryContent(text.getBytes(StandardCharsets.UTF_8));
  }

  public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, VirtualFile... files) {
    for (VirtualFile file : files) file.refresh(async, recursive);
  }
}
