// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.symbols;

import com.jetbrains.cidr.lang.psi.impl.OCReferenceExpressionImpl;

import java.util.List;

/** A reference to a symbol by its qualified name. */
public class OCSymbolReference {
  private final String myName;

  public OCSymbolReference(String name) {
    myName = name;
  }

  /**
   * The symbol of the name's first occurrence in the project's files, or in the context's file (as an identifier
   * resolves); the stand-in takes no options.
   */
  public List<OCSymbol> resolveToSymbols(boolean option1, boolean option2, boolean option3, OCResolveContext context) {
    return OCReferenceExpressionImpl.occurrences(context.getElement().getContainingFile(), myName).findFirst()
      .map(each -> List.<OCSymbol>of(OCSymbolImpl.at(each))).orElse(List.of());
  }

  @Override
  public String toString() {
    return myName;
  }
}
