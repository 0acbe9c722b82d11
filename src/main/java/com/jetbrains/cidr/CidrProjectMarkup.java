package com.jetbrains.cidr;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Markup of a test project: a subclass declares public {@code VirtualFile FILE_*} and {@code int LINE_*} fields, and
 * this constructor fills them from markers in the project's files. A marker is a field name after an at sign, anywhere
 * on a line and usually in a comment, as in {@code foo(); // @LINE_FOO_CALL}: a {@code FILE_*} field gets the file that
 * holds its marker, a {@code LINE_*} field the 0-based number of the line that holds it. Files are read in path order
 * and a name marked twice keeps its first mark. A field whose marker is absent keeps its default (null or 0). The
 * constructor's flag selects nothing yet: the project does not say what it stands for.
 */
public class CidrProjectMarkup {
  private static final Pattern MARKER = Pattern.compile("@((?:FILE|LINE)_\\w+)");

  protected CidrProjectMarkup(@NotNull VirtualFile projectRoot, boolean flag) {
    Map<String, Field> fields = new HashMap<>();
    // getFields gives public fields only, inherited ones included; a field of another type is left
    // out and its marker skipped.
    for (Field field : getClass().getFields()) {
      if (field.getName().startsWith("FILE_") && field.getType() == VirtualFile.class ||
          field.getName().startsWith("LINE_") && field.getType() == int.class) {
        fields.put(field.getName(), field);
      }
    }
    try (Stream<Path> paths = Files.walk(VfsUtilCore.virtualToIoFile(projectRoot).toPath(), FileVisitOption.FOLLOW_LINKS)) {
      // Sorted so that the first mark of a name is the same on every run, whatever order the file
      // system lists files in.
      for (Path path : paths.filter(Files::isRegularFile).sorted().toList()) {
        // Read as UTF-8; lines() splits at \n, \r or \r\n, so the numbers match an editor's,
        // counted from 0.
        List<String> lines = new String(Files.readAllBytes(path), StandardCharsets.UTF_8).lines().toList();
        for (int line = 0; line < lines.size(); line++) {
          Matcher marker = MARKER.matcher(lines.get(line));
          while (marker.find()) {
            // Removed at its first mark, so later marks of the same name are skipped.
            Field field = fields.remove(marker.group(1));
            if (field == null) continue;
            // The file is looked up through the local file system with a refresh, so a file just
            // copied is found.
            field.set(this, field.getType() == int.class ? line : LocalFileSystem.getInstance().refreshAndFindFileByIoFile(path.toFile()));
          }
        }
      }
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
