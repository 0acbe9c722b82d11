package com.jetbrains.cidr.execution;

import com.jetbrains.cidr.CidrProjectFixture;

import org.jetbrains.annotations.NotNull;

/** Builds and runs the targets of the project fixture's project. */
public class CidrExecutionFixture<PROJECT_FIXTURE extends CidrProjectFixture<?>> {
  @NotNull protected final PROJECT_FIXTURE myProjectFixture;

  public CidrExecutionFixture(@NotNull PROJECT_FIXTURE projectFixture) {
    myProjectFixture = projectFixture;
  }

  @NotNull
  public PROJECT_FIXTURE getProjectFixture() {
    return myProjectFixture;
  }

  public void setUp() throws Exception {
  }

  public void tearDown() throws Exception {
  }
}
