// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util.io;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtil {
  /** Extracts every entry that the filter (null: all) accepts into outputDir. */
  public static void extract(File zipFile, File outputDir, FilenameFilter filter) throws IOException {
    Path root = outputDir.toPath().toAbsolutePath().normalize();
    try (InputStream in = Files.newInputStream(zipFile.toPath()); ZipInputStream zip = new ZipInputStream(in)) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        Path target = root.resolve(entry.getName());
        if (filter != null && !filter.accept(target.getParent().toFile(), target.getFileName().toString())) continue;
        if (entry.isDirectory()) {
          Files.createDirectories(target);
        }
        else {
          Files.createDirectories(target.getParent());
          Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
}
