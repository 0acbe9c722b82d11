package com.jetbrains.cidr;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/** Adds the files that a code-insight test creates to the project model of a workspace T, and removes them. */
public interface CidrCodeInsightFixtureAdapter<T> {
  void addFileToProject(@NotNull VirtualFile file);

  /**
   * The counterpart of addFileToProject; takes the file back out of T's project model.
   */
  void removeFileFromProject(@NotNull VirtualFile file);
}
