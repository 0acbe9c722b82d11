package com.jetbrains.cidr.lang.modulemap;

import com.jetbrains.cidr.CidrCodeInsightFixture;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrTestDataFixture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The module-map fixture of a language test. Nothing calls it beyond its creation yet, so it holds nothing. */
public class ModuleMapFixture {
  /**
   * Takes all three fixtures but keeps none of them. The code-insight fixture may be null, since a
   * test may have none.
   */
  public ModuleMapFixture(@NotNull CidrTestDataFixture testDataFixture,
                          @NotNull CidrProjectFixture<?> projectFixture,
                          @Nullable CidrCodeInsightFixture codeInsightFixture) {
  }
}
