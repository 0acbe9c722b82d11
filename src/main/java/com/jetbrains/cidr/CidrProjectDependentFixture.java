package com.jetbrains.cidr;

import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;

import org.jetbrains.annotations.NotNull;

/**
 * A project-dependent fixture that needs symbol tables: the project is opened with the richest kind its fixtures ask for.
 */
public interface CidrProjectDependentFixture extends CidrProjectDependentFixtureBase {
  /**
   * What this fixture needs; answering a poorer kind than others ask for does not lower what the
   * project gets.
   */
  @NotNull
  FileSymbolTablesCache.SymbolsProperties.SymbolsKind shouldBuildSymbolTables();
}
