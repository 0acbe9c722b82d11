// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in builds no symbol tables, so a file has no global symbols to hand on.
package com.jetbrains.cidr.lang.psi.impl.symbols;

import com.intellij.psi.PsiFile;
import com.intellij.util.Processor;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;

public final class OCFileGlobalSymbolsCache {
  /** Hands the file's global symbols to the processor until it answers false. */
  public static boolean processFile(PsiFile file, Processor<OCSymbol> processor, OCInclusionContext context) {
    return true;
  }
}
