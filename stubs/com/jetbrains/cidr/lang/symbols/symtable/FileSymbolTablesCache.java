// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in builds no symbol tables: it keeps the properties it is given and has no work pending.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class FileSymbolTablesCache {
  private static volatile SymbolsProperties ourPropertiesInTests;

  public static FileSymbolTablesCache getInstance(Project project) {
    return project.getService(FileSymbolTablesCache.class);
  }

  public static void setShouldBuildTablesInTests(SymbolsProperties properties) {
    ourPropertiesInTests = properties;
  }

  public static boolean shouldBuildTables() {
    SymbolsProperties properties = ourPropertiesInTests;
    return properties != null && properties.kind != SymbolsProperties.SymbolsKind.NO_SYMBOLS;
  }

  public void handleOutOfCodeBlockChange(PsiFile file, boolean force) {
  }

  public void ensurePendingFilesProcessed() {
  }

  public static class SymbolsProperties {
    /** Ordered from poorest to richest. */
    public enum SymbolsKind { NO_SYMBOLS, ONLY_USED }

    final SymbolsKind kind;
    final boolean load;
    final boolean save;

    public SymbolsProperties(SymbolsKind kind, boolean load, boolean save) {
      this.kind = kind;
      this.load = load;
      this.save = save;
    }
  }
}
