package com.jetbrains.cidr;

import org.jetbrains.annotations.NotNull;

/** The shared test projects, by their path relative to the test data. */
public enum CidrTestProjects {
  NO_PROJECT("");

  @NotNull
  private final String myPath;

  CidrTestProjects(@NotNull String path) {
    myPath = path;
  }

  @NotNull
  public String getPath() {
    return myPath;
  }
}
