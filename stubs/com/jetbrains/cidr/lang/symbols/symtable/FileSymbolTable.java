// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in builds no symbol tables: a file's table is empty.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.psi.PsiFile;
import com.intellij.util.Processor;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;

public class FileSymbolTable {
  public static FileSymbolTable forFile(PsiFile file, OCInclusionContext context) {
    return new FileSymbolTable();
  }

  /** Hands the symbols of the name (all when null) to the processor until it answers false. */
  public boolean processSymbols(Processor<OCSymbol> processor, String name, ProcessingState state, Object kinds, Object namespaces,
                                Object visited) {
    return true;
  }

  public static class ProcessingState {
    public ProcessingState(OCInclusionContext context, boolean processDependencies) {
    }
  }
}
