/*
 * Asserts that a symbol reference resolves to exactly a given set of symbols, compared by the
 * source text of each symbol's definition. Resolved function symbols also contribute their
 * definition symbols, so one expectation can name both a declaration and its body.
 */
package com.jetbrains.cidr.lang.resolving;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.fixtures.OCCodeInsightTestCase;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolReference;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class OCSymbolReferenceResolveTestCase extends OCCodeInsightTestCase {
  public OCSymbolReferenceResolveTestCase(@NotNull String relativeProjectPath) {
    super(relativeProjectPath);
  }

  protected void checkReferences(PsiFile file, OCSymbolReference reference, String... expected) {
    // Resolution runs in a context built from the file's last child, so the whole file has been
    // seen when the reference is resolved.
    List<OCSymbol> symbols = reference.resolveToSymbols(false, false, true, OCResolveContext.forPsi(file.getLastChild()));
    Set<OCSymbol> set = new LinkedHashSet<OCSymbol>(symbols);
    // The LinkedHashSet keeps resolve order and drops a definition symbol that was already among
    // the resolved symbols.
    symbols.forEach(s -> {
      if (s instanceof OCFunctionSymbol) {
        OCSymbol def = s.getDefinitionSymbol(getProject());
        if (def != null) {
          set.add(def);
        }
      }
    });
    // Symbols with no located definition map to null and are dropped; being a set, two symbols
    // whose elements share the same text count once.
    Set<String> texts = ContainerUtil.map2SetNotNull(set, symbol -> {
      PsiElement e = symbol.locateDefinition(getProject());
      // A declarator is swapped for its parent, so expected strings are written against the
      // enclosing element's text.
      if (e instanceof OCDeclarator) {
        e = e.getParent();
      }
      return e != null ? e.getText() : null;
    });
    // The size check catches extra results; the loop then catches missing ones.
    if (expected.length != texts.size()) {
      fail(texts, expected);
    }
    for (String anExpected : expected) {
      if (!texts.contains(anExpected)) {
        fail(texts, expected);
      }
    }
  }

  /**
   * Both lists are printed quoted and comma-separated so whitespace differences in the texts stay
   * visible.
   */
  protected void fail(Set<String> texts, String[] expected) {
    StringBuilder expectedMessage = new StringBuilder();
    for (String s : expected) {
      expectedMessage.append("'" + s + "', ");
    }
    StringBuilder foundMessage = new StringBuilder();
    for (String s : texts) {
      foundMessage.append("'"+s+"', ");
    }
    fail("Expected: " + expectedMessage + "\n Actual: "+ foundMessage);
  }

}
