/*
 * Keeps a console link's file path, line and column so that a test can compare links by value.
 * Links made from a VirtualFile resolve their file to a canonical path, and an IOException there
 * becomes an UncheckedIOException. equals, hashCode and toString all use the three fields.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A console link as a test compares it: the file's path (canonical when made from a file), and the 0-based line and
 * column. Following it does nothing.
 */
public class TestHyperlinkInfo implements HyperlinkInfo {
  /**
   * This is the only field that is not final, because setFilePath can replace it; it is part of
   * equals and hashCode, so replacing it changes the hash of a link already held in a hash set or
   * map.
   */
  @Nullable private String myFilePath;
  private final int myLine;
  private final int myColumn;

  public TestHyperlinkInfo() {
    // The cast picks the String constructor, because a bare null would fit both the String and the
    // VirtualFile overloads and would not compile.
    this((String)null, 0, 0);
  }

  public TestHyperlinkInfo(@Nullable String filePath, int line, int column) {
    myFilePath = filePath;
    myLine = line;
    myColumn = column;
  }

  public TestHyperlinkInfo(@NotNull VirtualFile file, int line, int column) {
    this(canonicalPath(file), line, column);
  }

  @NotNull
  private static String canonicalPath(@NotNull VirtualFile file) {
    try {
      return file.toNioPath().toFile().getCanonicalPath();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Nullable
  public String getFilePath() {
    return myFilePath;
  }

  public void setFilePath(@Nullable String filePath) {
    myFilePath = filePath;
  }

  public int getLine() {
    return myLine;
  }

  public int getColumn() {
    return myColumn;
  }

  @Override
  public void navigate(@NotNull Project project) {
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TestHyperlinkInfo other
           && Objects.equals(myFilePath, other.myFilePath) && myLine == other.myLine && myColumn == other.myColumn;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFilePath, myLine, myColumn);
  }

  @Override
  public String toString() {
    // Gives "path:line:column", for example "/src/a.c:3:0"; a null path prints as "null:0:0".
    return myFilePath + ":" + myLine + ":" + myColumn;
  }
}
