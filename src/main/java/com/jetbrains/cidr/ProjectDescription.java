package com.jetbrains.cidr;

/**
 * A project of regression runs: the name its curves show, its project file and the folder to copy (null for the
 * project file's own folder), both relative to the test data.
 */
public class ProjectDescription {
  public final String projectName;
  public final String projectFile;
  /**
   * Null stands for the project file's own folder. None of the fields is checked for null.
   */
  public final String projectBundle;

  public ProjectDescription(String projectName, String projectFile, String projectBundle) {
    this.projectName = projectName;
    this.projectFile = projectFile;
    this.projectBundle = projectBundle;
  }
}
