// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in builds no symbol tables, so it asks the factory for no progress indicators.
package com.jetbrains.cidr.lang.symbols.symtable.building;

import com.intellij.openapi.progress.ProgressIndicator;

import java.util.function.Supplier;

public final class OCSymbolTableBuildingUtil {
  public static void setIndicatorFactory(Supplier<? extends ProgressIndicator> indicatorFactory) {
  }
}
