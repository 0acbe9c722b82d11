package com.jetbrains.cidr;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class CidrTestUtils {
  private CidrTestUtils() {
  }

  /** Whether the second C/C++ language engine is present; the host stand-in has none. */
  public static boolean hasRadler() {
    return false;
  }

  /** The text less its first and last lines when blank, and less every line's leading blanks up to and with a '|'. */
  @NotNull
  public static String trimMargin(@NotNull String text) {
    return StringsKt.trimMargin(text, "|");
  }

  /** Writes the stacks of all live threads to a new file in the temporary folder and answers its path. */
  @NotNull
  public static String publishThreadDump(@NotNull String name) {
    StringBuilder dump = new StringBuilder();
    // Threads come in the map's order, which is not fixed. Each block is the quoted name and
    // state, one "at" line per frame, then a blank line.
    for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      dump.append('"').append(entry.getKey().getName()).append("\" ").append(entry.getKey().getState()).append('\n');
      for (StackTraceElement element : entry.getValue()) dump.append("\tat ").append(element).append('\n');
      dump.append('\n');
    }
    try {
      // The temporary file name gets a unique part between prefix and suffix, so dumps under one
      // name never overwrite each other, e.g. "hang-<unique>.txt".
      Path file = Files.createTempFile(name + "-", ".txt");
      Files.writeString(file, dump);
      return file.toString();
    }
    catch (IOException e) {
      // Unchecked, so callers need no throws clause.
      throw new UncheckedIOException(e);
    }
  }
}
