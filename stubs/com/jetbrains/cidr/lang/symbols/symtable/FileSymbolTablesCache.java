// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in builds no symbol tables: it keeps the properties it is given and has no work pending; it counts the
// out-of-code-block changes it is told of.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiFile;

import java.util.concurrent.atomic.AtomicLong;

public class FileSymbolTablesCache {
  private static volatile SymbolsProperties ourPropertiesInTests;
  private final AtomicLong myOutOfBlockModificationCount = new AtomicLong();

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
    myOutOfBlockModificationCount.incrementAndGet();
  }

  public ModificationTracker getOutOfBlockModificationTracker() {
    return myOutOfBlockModificationCount::get;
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
