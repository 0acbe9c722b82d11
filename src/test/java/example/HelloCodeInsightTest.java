/*
 * Exercises code-insight assertions on the hello project: a selected C++ declaration must show no
 * problems, and the UseNullptr intention must turn NULL at the caret into nullptr. UseNullptr
 * works on raw text. It is available when the file text begins with NULL at the caret offset, and
 * invoking it replaces those four characters in the editor's document.
 */
package example;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.fixtures.OCCodeInsightTestCase;

public class HelloCodeInsightTest extends OCCodeInsightTestCase {
  public HelloCodeInsightTest() {
    super("projects/hello/project.yaml");
  }

  public void testNoProblems() throws Exception {
    assertOK("int <selection>answer</selection> = 42;", PsiElement.class, CLanguageKind.CPP);
  }

  public void testUseNullptr() {
    assertIntention("int *p = <caret>NULL;", new UseNullptr(), "int *p = nullptr;", CLanguageKind.CPP);
  }

  /** Replaces the NULL at the caret with nullptr. */
  public static class UseNullptr implements IntentionAction {
    @Override
    public String getText() {
      return "Use nullptr";
    }

    @Override
    public boolean isAvailable(Project project, Editor editor, PsiFile file) {
      // String.startsWith with an offset answers false rather than throwing when the offset lies
      // outside the text or too near its end.
      return file.getText().startsWith("NULL", editor.getCaretModel().getOffset());
    }

    @Override
    public void invoke(Project project, Editor editor, PsiFile file) {
      int offset = editor.getCaretModel().getOffset();
      // Example: in int *p = NULL; the caret is at 9, so characters 9 to 13 are deleted and
      // nullptr is inserted at 9, giving int *p = nullptr;.
      editor.getDocument().deleteString(offset, offset + "NULL".length());
      editor.getDocument().insertString(offset, "nullptr");
    }

    @Override
    public boolean startInWriteAction() {
      // Document edits need a write action, so answering true lets the caller wrap invoke in one.
      return true;
    }
  }
}
