// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.vfs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

public class LocalFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  public static LocalFileSystem getInstance() {
    return INSTANCE;
  }

  public VirtualFile refreshAndFindFileByIoFile(File file) {
    return findFileByNioFile(file.toPath());
  }

  public VirtualFile findFileByPath(String path) {
    return findFileByNioFile(Path.of(path));
  }

  public VirtualFile findFileByNioFile(Path file) {
    return Files.exists(file) ? new VirtualFile(file) : null;
  }

  public void refreshNioFiles(Collection<Path> files, boolean async, boolean recursive, Runnable onFinish) {
    // The files and flags are ignored here and onFinish runs at once on the calling thread, while
    // the platform refreshes first.
    if (onFinish != null) onFinish.run();
  }
}
