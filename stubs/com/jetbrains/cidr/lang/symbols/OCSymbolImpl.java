// Stand-in for the host IDE's symbols, over the stand-in's flat files: a symbol is an occurrence of its name, and it
// is declared by the statement around that occurrence.
package com.jetbrains.cidr.lang.symbols;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.PsiElementBase;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;

import java.util.Arrays;
import java.util.List;

public class OCSymbolImpl implements OCSymbol {
  protected final PsiElement myOccurrence;

  protected OCSymbolImpl(PsiElement occurrence) {
    myOccurrence = occurrence;
  }

  /** The symbol of an occurrence of a name: a function where a '(' follows the name. */
  public static OCSymbolImpl at(PsiElement occurrence) {
    List<PsiElement> tokens = Arrays.asList(occurrence.getContainingFile().getChildren());
    int index = tokens.indexOf(occurrence);
    // Any name before '(', such as a call or a macro use, is taken for a function; CLion's symbols
    // take their kind from declarations.
    boolean call = index + 1 < tokens.size() && tokens.get(index + 1).getText().equals("(");
    return call ? new OCFunctionSymbol(occurrence) : new OCSymbolImpl(occurrence);
  }

  @Override
  public String getName() {
    return myOccurrence.getText();
  }

  /** The declarator over the name, whose parent is the declaration statement. */
  @Override
  public PsiElement locateDefinition(Project project) {
    PsiFile file = myOccurrence.getContainingFile();
    TextRange range = getStatementRange();
    PsiElement statement = new PsiElementBase(file, file, range, range.substring(file.getText())) {
    };
    return new Declarator(file, statement, myOccurrence.getTextRange(), getName());
  }

  /**
   * The statement around the occurrence: from the token after the last ';', '{', '}', comment or preprocessor line
   * before it, to the first ';' after it outside braces, or to the '}' that closes the braces opened after it.
   */
  protected TextRange getStatementRange() {
    PsiElement[] tokens = myOccurrence.getContainingFile().getChildren();
    String text = myOccurrence.getContainingFile().getText();
    int index = Arrays.asList(tokens).indexOf(myOccurrence);
    int start = index;
    while (start > 0 && !startsStatementAfter(tokens[start - 1], text)) start--;
    int end = index;
    for (int depth = 0; end < tokens.length - 1; end++) {
      String token = tokens[end].getText();
      if (token.equals("{")) depth++;
      if (token.equals("}")) depth--;
      if (depth == 0 && (token.equals(";") || token.equals("}"))) break;
      if (depth < 0) {
        end--;
        break;
      }
    }
    return new TextRange(tokens[start].getTextRange().getStartOffset(), tokens[end].getTextRange().getEndOffset());
  }

  private static boolean startsStatementAfter(PsiElement token, String text) {
    String tokenText = token.getText();
    int lineStart = text.lastIndexOf('\n', token.getTextOffset()) + 1;
    return tokenText.equals(";") || tokenText.equals("{") || tokenText.equals("}") || tokenText.startsWith("//") ||
           tokenText.startsWith("/*") || text.substring(lineStart, token.getTextOffset() + 1).strip().startsWith("#");
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof OCSymbolImpl symbol && symbol.myOccurrence == myOccurrence;
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(myOccurrence);
  }

  private static class Declarator extends PsiElementBase implements OCDeclarator {
    Declarator(PsiFile file, PsiElement parent, TextRange range, String name) {
      super(file, parent, range, name);
    }

    @Override
    public String getName() {
      return getText();
    }
  }
}
