// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.vfs;

import com.intellij.util.Processor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.nio.charset.StandardCharsets;

public class VfsUtil extends VfsUtilCore {
  public static void saveText(VirtualFile file, String text) throws IOException {
    file.setBinaryContent(text.getBytes(StandardCharsets.UTF_8));
  }

  public static VirtualFile findFile(Path file, boolean refreshIfNeeded) {
    return LocalFileSystem.getInstance().findFileByNioFile(file);
  }

  public static VirtualFile findRelativeFile(VirtualFile base, String... path) {
    return base.findFileByRelativePath(String.join("/", path));
  }

  /** Visits root and the files below it, parents first, skipping the version-control folders; stops when the processor answers false. */
  public static boolean processFileRecursivelyWithoutIgnored(VirtualFile root, Processor<? super VirtualFile> processor) {
    if (IGNORED.contains(root.getName())) return true;
    if (!processor.process(root)) return false;
    File[] children = virtualToIoFile(root).listFiles();
    if (children != null) {
      Arrays.sort(children);
      for (File child : children) {
        if (!processFileRecursivelyWithoutIgnored(new VirtualFile(child.toPath()), processor)) return false;
      }
    }
    return true;
  }

  private static final Set<String> IGNORED = Set.of(".git", ".hg", ".svn", "CVS", ".DS_Store");

  /**
   * Ignores reloadChildren and refreshes nothing, unlike the IDE, which marks the files dirty
   * first.
   */
  public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, VirtualFile... files) {
    for (VirtualFile file : files) file.refresh(async, recursive);
  }
}
