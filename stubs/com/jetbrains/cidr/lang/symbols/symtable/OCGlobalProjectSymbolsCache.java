// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in builds no symbol tables, so a project has no symbols to hand on.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import com.jetbrains.cidr.lang.symbols.OCSymbol;

public final class OCGlobalProjectSymbolsCache {
  /** Hands the project's top-level symbols and their members (within the scope, if given) to the processor until it answers false. */
  public static boolean processTopLevelAndMemberSymbols(Project project, Processor<OCSymbol> processor, GlobalSearchScope scope,
                                                        boolean includeLibraries) {
    return true;
  }
}
