// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.vfs;

import com.intellij.util.Processor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class VfsUtilCore {
  /**
   * Always decodes as UTF-8; the IDE uses the file's charset.
   */
  public static String loadText(VirtualFile file) throws IOException {
    return new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
  }

  /** Hands the file, then each file below it, folders before their contents and in name order, to the processor until it answers false. */
  public static boolean processFilesRecursively(VirtualFile root, Processor<? super VirtualFile> processor) {
    if (!processor.process(root)) return false;
    File[] children = virtualToIoFile(root).listFiles();
    if (children != null) {
      Arrays.sort(children);
      for (File child : children) {
        if (!processFilesRecursively(new VirtualFile(child.toPath()), processor)) return false;
      }
    }
    return true;
  }

  public static File virtualToIoFile(VirtualFile file) {
    return file.toNioPath().toFile();
  }

  public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
    return file.toNioPath().startsWith(ancestor.toNioPath()) && !(strict && file.equals(ancestor));
  }

  public static List<File> virtualToIoFiles(Collection<VirtualFile> files) {
    return files.stream().map(VfsUtilCore::virtualToIoFile).toList();
  }

  /** The path of file below ancestor with the given separator, or null when it is not below it. */
  public static String getRelativePath(VirtualFile file, VirtualFile ancestor, char separator) {
    Path root = ancestor.toNioPath();
    Path path = file.toNioPath();
    if (!path.startsWith(root)) return null;
    return root.relativize(path).toString().replace(File.separatorChar, separator);
  }
}
