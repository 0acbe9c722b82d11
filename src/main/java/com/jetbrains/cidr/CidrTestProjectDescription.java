package com.jetbrains.cidr;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A test project: its project file (or folder), relative to the test data; the folder to copy, relative to the test
 * data too (by default the folder of the project file); and whether to open it once copied.
 */
public final class CidrTestProjectDescription {
  @NotNull public final String relativeProjectPath;
  @Nullable public final String pathToCopy;
  public final boolean openProject;

  public CidrTestProjectDescription(@NotNull String relativeProjectPath) {
    // Copies the folder of the project file and opens the project.
    this(relativeProjectPath, null, true);
  }

  public CidrTestProjectDescription(@NotNull String relativeProjectPath, @Nullable String pathToCopy, boolean openProject) {
    this.relativeProjectPath = relativeProjectPath;
    this.pathToCopy = pathToCopy;
    this.openProject = openProject;
  }

  boolean sameProject(@NotNull String relativeProjectPath, @Nullable String pathToCopy) {
    // openProject is not compared, so descriptions differing only in it name the same project.
    return this.relativeProjectPath.equals(relativeProjectPath) && Objects.equals(this.pathToCopy, pathToCopy);
  }

  @Override
  public String toString() {
    // Only the project path, as it appears in the log when the project opens.
    return relativeProjectPath;
  }
}
