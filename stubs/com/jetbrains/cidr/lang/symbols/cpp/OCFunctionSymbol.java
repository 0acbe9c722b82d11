// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.symbols.cpp;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.psi.impl.OCReferenceExpressionImpl;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolImpl;

/** A function: a name that a '(' follows. */
public class OCFunctionSymbol extends OCSymbolImpl {
  public OCFunctionSymbol(PsiElement occurrence) {
    super(occurrence);
  }

  /** The first occurrence of the name, as an identifier resolves, whose statement ends with a body. */
  @Override
  public OCSymbol getDefinitionSymbol(Project project) {
    return OCReferenceExpressionImpl.occurrences(myOccurrence.getContainingFile(), getName())
      .map(OCFunctionSymbol::new)
      .filter(each -> each.getStatementRange().substring(each.myOccurrence.getContainingFile().getText()).endsWith("}"))
      .findFirst().orElse(null);
  }
}
