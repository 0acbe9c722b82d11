// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class FileUtil extends FileUtilRt {
  public static File createTempDirectory(String prefix, String suffix, boolean deleteOnExit) throws IOException {
    // The suffix is joined to the prefix, so it lands before the random part of the name, whereas
    // the IDE's name ends with the suffix.
    File dir = Files.createTempDirectory(prefix + (suffix == null ? "" : suffix)).toFile();
    if (deleteOnExit) dir.deleteOnExit();
    return dir;
  }

  public static File createTempFile(String prefix, String suffix, boolean create) throws IOException {
    File file = Files.createTempFile(prefix, suffix).toFile();
    if (!create) Files.delete(file.toPath());
    return file;
  }

  /** A new empty file in the folder. */
  public static File createTempFile(File dir, String prefix, String suffix) throws IOException {
    return Files.createTempFile(dir.toPath(), prefix, suffix).toFile();
  }

  /** Deletes a file or a whole tree, not following links; answers whether nothing is left. */
  public static boolean delete(File file) {
    // A path that does not exist makes Files.walk throw, so this answers false, whereas the IDE
    // answers true when there is nothing to delete.
    try (Stream<Path> paths = Files.walk(file.toPath())) {
      for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
    }
    catch (IOException e) {
      return false;
    }
    return !Files.exists(file.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS);
  }

  public static boolean delete(Path path) {
    return delete(path.toFile());
  }

  public static String getNameWithoutExtension(File file) {
    return getNameWithoutExtension(file.getName());
  }

  public static void writeToFile(File file, byte[] content) throws IOException {
    Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
    Files.write(file.toPath(), content);
  }

  public static void writeToFile(File file, String text) throws IOException {
    writeToFile(file, text.getBytes(Charset.defaultCharset()));
  }

  public static String loadFile(File file) throws IOException {
    return Files.readString(file.toPath());
  }

  /** Creates the file, and its folder, if it is missing; answers whether it exists afterwards. */
  public static boolean createIfDoesntExist(File file) {
    try {
      Files.createDirectories(file.toPath().getParent());
      if (!file.exists()) Files.createFile(file.toPath());
      return true;
    }
    catch (IOException e) {
      return false;
    }
  }

  public static String loadFile(File file, Charset charset) throws IOException {
    return Files.readString(file.toPath(), charset);
  }

  public static String loadFile(File file, String encoding, boolean convertLineSeparators) throws IOException {
    String text = loadFile(file, Charset.forName(encoding));
    return convertLineSeparators ? text.replace("\r\n", "\n").replace('\r', '\n') : text;
  }

  public static List<String> loadLines(File file, String encoding) throws IOException {
    return Files.readAllLines(file.toPath(), Charset.forName(encoding));
  }

  /** Creates the folder and its parents; answers whether it exists afterwards. */
  public static boolean createDirectory(File dir) {
    return dir.mkdirs() || dir.isDirectory();
  }

  public static String toSystemIndependentName(String path) {
    return path.replace('\\', '/');
  }

  public static boolean exists(String path) {
    return new File(path).exists();
  }

  public static boolean isAbsolute(String path) {
    return new File(path).isAbsolute();
  }

  /** An Ant pattern as a regular expression over '/'-separated paths: ** spans folders, * and ? stay within one. */
  public static String convertAntToRegexp(String antPattern) {
    StringBuilder regexp = new StringBuilder();
    for (int i = 0; i < antPattern.length(); i++) {
      char c = antPattern.charAt(i);
      if (antPattern.startsWith("**/", i)) {
        regexp.append("(?:.*/)?");
        i += 2;
      }
      else if (antPattern.startsWith("**", i)) {
        regexp.append(".*");
        i++;
      }
      else if (c == '*') regexp.append("[^/]*");
      else if (c == '?') regexp.append("[^/]");
      else regexp.append(Pattern.quote(String.valueOf(c)));
    }
    return regexp.toString();
  }

  public static void copyDir(File from, File to) throws IOException {
    Path source = from.toPath();
    try (Stream<Path> paths = Files.walk(source)) {
      for (Path path : paths.toList()) {
        Path target = to.toPath().resolve(source.relativize(path).toString());
        if (Files.isDirectory(path)) Files.createDirectories(target);
        else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
      }
    }
  }

  /** Files and folders under root (root included) whose name matches the mask. */
  public static List<File> findFilesOrDirsByMask(Pattern mask, File root) {
    List<File> result = new ArrayList<>();
    if (mask.matcher(root.getName()).matches()) result.add(root);
    File[] children = root.listFiles();
    if (children != null) {
      for (File child : children) result.addAll(findFilesOrDirsByMask(mask, child));
    }
    return result;
  }

  public static boolean moveDirWithContent(File from, File to) {
    // Only tries a rename and answers false when it fails, whereas the IDE falls back to copying
    // the folder and deleting the source.
    return from.renameTo(to);
  }
}
