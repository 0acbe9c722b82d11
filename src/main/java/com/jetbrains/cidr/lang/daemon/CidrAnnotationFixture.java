/*
 * Every check configures the snippet anew through the code-insight fixture, so no check sees the
 * editor state that an earlier check left behind. For highlighting, highlight configures the file
 * and finds the node at the selection. It then runs the check on that node with a holder that
 * records each annotation's severity and message and the offered quick fixes, and returns these
 * together with the file and node. The assertion methods judge that record. Intentions are wrapped
 * into action handlers by getActionFromIntention, and invoke runs every handler after asserting
 * that it is available.
 */
package com.jetbrains.cidr.lang.daemon;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.LanguageCodeInsightActionHandler;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.refactoring.RefactoringActionHandler;
import com.jetbrains.cidr.CidrCodeInsightFixture;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.TestAnnotationInfoList;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

/**
 * Checks of a language test on a snippet that the code-insight fixture configures as the test file, with its
 * {@code <caret>} and {@code <selection>} markers. A highlighting check annotates the node of the given class that
 * spans the selection exactly and looks for an annotation of the expected severity and message ({@link #ANY_MESSAGE}
 * matches any; with isRegexp the message is a regular expression); each {@link QuickFixResult} is then applied to the
 * snippet anew and the text compared. An action, intention or refactoring check runs the test's handler on the editor
 * and compares the text after it.
 */
public class CidrAnnotationFixture {
  /**
   * The message is never compared when it equals this text, so this exact text cannot be asserted
   * as a real annotation message.
   */
  public static final String ANY_MESSAGE = "__ANY_MESSAGE";

  /**
   * One recorded annotation; the range is not kept, so checks compare only severity and message.
   * toString makes the failure lists readable.
   */
  private record Found(HighlightSeverity severity, String message) {
    @Override
    public String toString() {
      return severity + ": " + message;
    }
  }

  /**
   * The result of one highlight run; the fixes come from that same run's holder, so they act on
   * that run's file.
   */
  private record Highlighting(PsiFile file, PsiElement node, List<Found> annotations, List<IntentionAction> fixes) {
  }

  @NotNull private final CidrCodeInsightFixture myCodeInsightFixture;
  /**
   * Used only by the multi-file assertAction, to load the expected result files.
   */
  @NotNull private final String myTestName;

  public CidrAnnotationFixture(@NotNull CidrProjectFixture<?> projectFixture,
                               @NotNull CidrCodeInsightFixture codeInsightFixture,
                               @NotNull String testName) {
    myCodeInsightFixture = codeInsightFixture;
    myTestName = testName;
  }

  /** Runs before the project is opened, so it must not touch the editor; there is nothing to prepare. */
  public void setUp() {
  }

  public void tearDown() {
  }

  /**
   * The OC and OCpp variants fix the language kind to Objective-C or Objective-C++ and compare the
   * message exactly, with isRegexp false.
   */
  public <T extends PsiElement> void assertErrorOC(String check, Class<T> nodeType, String message, QuickFixResult... fixes) {
    assertError(check, nodeType, message, false, CLanguageKind.OBJ_C, fixes);
  }

  public <T extends PsiElement> void assertErrorOCpp(String check, Class<T> nodeType, String message, QuickFixResult... fixes) {
    assertError(check, nodeType, message, false, CLanguageKind.OBJ_CPP, fixes);
  }

  public <T extends PsiElement> void assertError(String check, Class<T> nodeType, String message, boolean isRegexp,
                                                 OCLanguageKind languageKind, QuickFixResult... fixes) {
    // Only ERROR counts, so a warning with the same message still fails.
    assertAnnotation(check, nodeType, message, isRegexp, languageKind, Set.of(HighlightSeverity.ERROR), fixes);
  }

  public <T extends PsiElement> void assertWarningOC(String check, Class<T> nodeType, String message, QuickFixResult... fixes) {
    assertWarning(check, nodeType, message, false, CLanguageKind.OBJ_C, fixes);
  }

  public <T extends PsiElement> void assertWarningOCpp(String check, Class<T> nodeType, String message, QuickFixResult... fixes) {
    assertWarning(check, nodeType, message, false, CLanguageKind.OBJ_CPP, fixes);
  }

  public <T extends PsiElement> void assertWarning(String check, Class<T> nodeType, String message, boolean isRegexp,
                                                   OCLanguageKind languageKind, QuickFixResult... fixes) {
    assertAnnotation(check, nodeType, message, isRegexp, languageKind, Set.of(HighlightSeverity.WARNING), fixes);
  }

  public <T extends PsiElement> void assertWarningOrErrorOC(String check, Class<T> nodeType, String message, boolean isRegexp,
                                                            QuickFixResult... fixes) {
    // An annotation of either severity satisfies the check.
    assertAnnotation(check, nodeType, message, isRegexp, CLanguageKind.OBJ_C, Set.of(HighlightSeverity.WARNING, HighlightSeverity.ERROR),
                     fixes);
  }

  public <T extends PsiElement> void assertOKOC(String check, Class<T> nodeType) {
    assertOK(check, nodeType, CLanguageKind.OBJ_C);
  }

  public <T extends PsiElement> void assertOKOCpp(String check, Class<T> nodeType) {
    assertOK(check, nodeType, CLanguageKind.OBJ_CPP);
  }

  /** Passes when the node has no error and no warning. */
  public <T extends PsiElement> void assertOK(String check, Class<T> nodeType, OCLanguageKind languageKind) {
    Highlighting highlighting = highlight(check, nodeType, languageKind);
    // Keeps severities ranked at or above WARNING, such as WARNING and ERROR; a weak warning or an
    // information ranks below WARNING and does not fail the check.
    List<Found> problems = highlighting.annotations().stream().filter(a -> a.severity().compareTo(HighlightSeverity.WARNING) >= 0).toList();
    Assert.assertTrue("Unexpected " + problems + " at '" + highlighting.node().getText() + "'", problems.isEmpty());
  }

  public <T extends PsiElement> void assertSelectionOC(String check, Class<T> nodeType) {
    // Runs no highlighting: the snippet is configured and the node at the selection is looked up,
    // so any failure comes from that lookup.
    myCodeInsightFixture.findNodeAtSelection(myCodeInsightFixture.configureByText(check, CLanguageKind.OBJ_C), nodeType);
  }

  private <T extends PsiElement> void assertAnnotation(String check, Class<T> nodeType, String message, boolean isRegexp,
                                                       OCLanguageKind languageKind, Set<HighlightSeverity> severities,
                                                       QuickFixResult... fixes) {
    Highlighting highlighting = highlight(check, nodeType, languageKind);
    // With isRegexp, String.matches must match the whole message: "Unknown .*" matches "Unknown
    // type 'X'", but "Unknown" alone does not.
    boolean found = highlighting.annotations().stream().anyMatch(
      a -> severities.contains(a.severity()) &&
           (ANY_MESSAGE.equals(message) || (isRegexp ? a.message().matches(message) : a.message().equals(message))));
    // The expected message is left out for ANY_MESSAGE, and every annotation that was found is
    // listed to help diagnose a miss.
    Assert.assertTrue("Expected " + severities + (ANY_MESSAGE.equals(message) ? "" : " '" + message + "'") + " at '" +
                      highlighting.node().getText() + "' not found; found " + highlighting.annotations(), found);
    for (QuickFixResult each : fixes) {
      // each fix starts from the snippet as given
      Highlighting again = highlight(check, nodeType, languageKind);
      // The fix is taken from this fresh run rather than from the first highlighting, so it acts
      // on the file just configured. It is matched by its exact text, and the first one wins when
      // several share that text.
      IntentionAction fix = again.fixes().stream().filter(f -> f.getText().equals(each.myFixText)).findFirst().orElse(null);
      Assert.assertNotNull("Quick fix '" + each + "' not offered; offered " + again.fixes().stream().map(IntentionAction::getText).toList(),
                           fix);
      myCodeInsightFixture.runActionInCommandAction(fix, again.file());
      // Compares the editor's text after this fix with the expected result before the next fix is
      // configured.
      myCodeInsightFixture.checkResult(each.myResult);
    }
  }

  @NotNull
  private <T extends PsiElement> Highlighting highlight(String check, Class<T> nodeType, OCLanguageKind languageKind) {
    // configureByText replaces the test file on every call, so each highlight run starts from the
    // raw snippet.
    PsiFile file = myCodeInsightFixture.configureByText(check, languageKind);
    T node = myCodeInsightFixture.findNodeAtSelection(file, nodeType);
    List<Found> annotations = new ArrayList<>();
    TestAnnotationInfoList holder = new TestAnnotationInfoList() {
      @Override
      public void annotationAdded(@NotNull HighlightSeverity severity, @NotNull TextRange range, @NotNull String message) {
        annotations.add(new Found(severity, message));
      }
    };
    // The check reads PSI, so it runs under a read lock and blocks the caller until it finishes.
    ReadAction.runBlocking(() -> myCodeInsightFixture.runCheckAndGetAnnotations(file, myCodeInsightFixture.getEditor(), node, holder));
    // The quick fixes are read only after the check has completed, so they include every fix it
    // registered.
    return new Highlighting(file, node, annotations, holder.getQuickFixes());
  }

  public void assertRefactoringOC(String check, RefactoringActionHandler handler, String result) {
    // The file name picks the language: "test." plus the language's default source extension,
    // while CUDA uses the fixed name "test.cu".
    assertRefactoring(check, "test." + CLanguageKind.OBJ_C.getDefaultSourceExtension(), handler, result);
  }

  public void assertRefactoringOCpp(String check, RefactoringActionHandler handler, String result) {
    assertRefactoring(check, "test." + CLanguageKind.OBJ_CPP.getDefaultSourceExtension(), handler, result);
  }

  public void assertRefactoringCUDA(String check, RefactoringActionHandler handler, String result) {
    assertRefactoring(check, "test.cu", handler, result);
  }

  private void assertRefactoring(String check, String fileName, RefactoringActionHandler handler, String result) {
    PsiFile file = myCodeInsightFixture.configureByText(check, fileName);
    Project project = myCodeInsightFixture.getProject();
    Editor editor = myCodeInsightFixture.getEditor();
    // The handler runs inside a command so that its edits form one undoable unit; the data context
    // answers null for every data id, so the handler gets nothing beyond the project, editor and
    // file.
    CommandProcessor.getInstance().executeCommand(project, () -> handler.invoke(project, editor, file, dataId -> null), null, null);
    myCodeInsightFixture.checkResult(result);
  }

  public void assertIntentionOC(String check, IntentionAction intention, String result) {
    assertAction(check, getActionFromIntention(intention), result, CLanguageKind.OBJ_C);
  }

  public void assertIntentionOCpp(String check, IntentionAction intention, String result) {
    assertAction(check, getActionFromIntention(intention), result, CLanguageKind.OBJ_CPP);
  }

  public void assertIntentionNotAvailableOC(String check, IntentionAction intention) {
    assertActionNotAvailable(check, getActionFromIntention(intention), CLanguageKind.OBJ_C);
  }

  public void assertIntentionNotAvailableOCpp(String check, IntentionAction intention) {
    assertActionNotAvailable(check, getActionFromIntention(intention), CLanguageKind.OBJ_CPP);
  }

  /** The text the intention gives, seen as a preview: the file is left as it was. */
  public void assertPreview(String check, IntentionAction intention, String expectedPreview, OCLanguageKind languageKind) {
    PsiFile file = myCodeInsightFixture.configureByText(check, languageKind);
    Document document = myCodeInsightFixture.getDocument();
    String original = document.getText();
    // The intention really edits the document, and its text is read right after.
    invoke(getActionFromIntention(intention), file);
    String preview = document.getText();
    // The original text is restored before the comparison, so a failing assertEquals still leaves
    // the document as it was.
    WriteCommandAction.runWriteCommandAction(myCodeInsightFixture.getProject(), () -> document.setText(original));
    Assert.assertEquals(expectedPreview, preview);
  }

  /** The intention as an action: valid where the intention is available. */
  @NotNull
  public LanguageCodeInsightActionHandler getActionFromIntention(@NotNull IntentionAction intention) {
    // Every method forwards to the intention; toString names it in the failure messages of invoke
    // and assertActionNotAvailable.
    return new LanguageCodeInsightActionHandler() {
      @Override
      public boolean isValidFor(Editor editor, PsiFile file) {
        return intention.isAvailable(file.getProject(), editor, file);
      }

      @Override
      public void invoke(Project project, Editor editor, PsiFile file) {
        intention.invoke(project, editor, file);
      }

      @Override
      public boolean startInWriteAction() {
        // Forwarded so that whoever runs the handler sees whether the intention expects to start
        // in a write action.
        return intention.startInWriteAction();
      }

      @Override
      public String toString() {
        return "Intention '" + intention.getText() + "'";
      }
    };
  }

  public void assertActionOC(String check, LanguageCodeInsightActionHandler handler, String result) {
    assertAction(check, handler, result, CLanguageKind.OBJ_C);
  }

  public void assertAction(String check, LanguageCodeInsightActionHandler handler, String result, OCLanguageKind languageKind) {
    invoke(handler, myCodeInsightFixture.configureByText(check, languageKind));
    myCodeInsightFixture.checkResult(result);
  }

  public void assertActionNotAvailable(String check, LanguageCodeInsightActionHandler handler, OCLanguageKind languageKind) {
    PsiFile file = myCodeInsightFixture.configureByText(check, languageKind);
    // Only availability is checked here; the handler is never run.
    Assert.assertFalse(handler + " is available", handler.isValidFor(myCodeInsightFixture.getEditor(), file));
  }

  /**
   * Runs the handler on the file in the editor, the first of the sources, then compares each source with its result
   * file, which is named like the sources: {@code <test-name>-<result name>}.
   */
  public void assertAction(List<SmartPsiElementPointer<PsiFile>> sourceFiles, List<String> resultFileNames,
                           LanguageCodeInsightActionHandler handler) throws Exception {
    // Runs on the fixture's current file without configuring a new one, so the test must have
    // opened the sources first.
    invoke(handler, myCodeInsightFixture.getFile());
    // Sources and result names are matched by index, so the i-th source is compared with the i-th
    // result file; resultFileNames needs at least as many entries as sourceFiles.
    for (int i = 0; i < sourceFiles.size(); i++) {
      PsiFile source = sourceFiles.get(i).getElement();
      Assert.assertEquals(source.getName(), myCodeInsightFixture.loadFile(myTestName, resultFileNames.get(i)), source.getText());
    }
  }

  private void invoke(LanguageCodeInsightActionHandler handler, PsiFile file) {
    // Availability is asserted first, so an unavailable handler fails with its name instead of
    // being run.
    Assert.assertTrue(handler + " is not available", handler.isValidFor(myCodeInsightFixture.getEditor(), file));
    myCodeInsightFixture.runActionInCommandAction(handler, file);
  }
}
