package com.jetbrains.cidr;

import org.jetbrains.annotations.NotNull;

/** The shared test projects, by their path relative to the test data. */
public enum CidrTestProjects {
  NO_PROJECT(""),
  /** A C++ project whose run configurations the tests of run configurations make; its targets are the test's delegate's. */
  RUN_CONFIGURATIONS("projects/run_configurations/project.yaml");

  @NotNull
  private final String myPath;

  CidrTestProjects(@NotNull String path) {
    myPath = path;
  }

  @NotNull
  public String getPath() {
    // Relative to the test data, as CidrTestProjectDescription takes its paths.
    return myPath;
  }
}
