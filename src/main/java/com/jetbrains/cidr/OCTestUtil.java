package com.jetbrains.cidr;

import org.jetbrains.annotations.NotNull;

/** Settings of the C/C++ language engine for tests. */
public final class OCTestUtil {
  /**
   * Whether the symbol tables of the fixture's project are loaded from disk when it opens and saved when it closes; the
   * fixture must be customized by {@link OCSymbolsProjectFixtureCustomizer}, as {@link CidrTestCase} does.
   */
  public static void setupSerialization(@NotNull CidrProjectFixture<?> projectFixture, boolean loadSymbols, boolean saveSymbols) {
    ((OCSymbolsProjectFixtureCustomizer)projectFixture.getCustomizer()).setupSerialization(loadSymbols, saveSymbols);
  }
}
