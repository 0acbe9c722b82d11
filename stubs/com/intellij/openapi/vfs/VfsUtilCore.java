// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class VfsUtilCore {
  public static String loadText(VirtualFile file) throws IOException {
    return new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
  }

  public static File virtualToIoFile(VirtualFile file) {
    return file.toNioPath().toFile();
  }
}
