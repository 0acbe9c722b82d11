// Stand-in for the host IDE's class; holds only the members this project calls.
// Basic completion offers the names in the project's C-family files and the keywords of the file's language
// kind that start with the prefix at the caret, sorted; the name being typed is not counted. The stand-in
// knows no types, so smart completion offers nothing. A lookup is shown when there is any variant; a lone variant of
// an explicit completion that is no auto-popup is inserted at once instead when CodeInsightSettings says so.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.CodeInsightSettings;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.impl.OCFileImpl;

import java.util.List;
import java.util.TreeSet;

public class CodeCompletionHandlerBase {
  private final CompletionType myType;
  private final boolean myInvokedExplicitly;
  private final boolean myAutopopup;

  public CodeCompletionHandlerBase(CompletionType type) {
    this(type, true, false, true);
  }

  /** The stand-in always completes synchronously. */
  public CodeCompletionHandlerBase(CompletionType type, boolean invokedExplicitly, boolean autopopup, boolean synchronous) {
    myType = type;
    myInvokedExplicitly = invokedExplicitly;
    myAutopopup = autopopup;
  }

  /**
   * invocationCount is ignored here, while the IntelliJ Platform's basic completion offers more
   * variants when invoked again.
   */
  public void invokeCompletion(Project project, Editor editor, int invocationCount) {
    LookupManager.hideActiveLookup(editor);
    String text = editor.getDocument().getText();
    int caret = editor.getCaretModel().getOffset();
    int start = caret;
    while (start > 0 && (Character.isLetterOrDigit(text.charAt(start - 1)) || text.charAt(start - 1) == '_')) start--;
    String prefix = text.substring(start, caret);
    PsiFile file = PsiManager.getInstance(project).findFile(editor.getVirtualFile());
    if (myType != CompletionType.BASIC || !(file instanceof OCFile ocFile)) return;

    TreeSet<String> variants = new TreeSet<>(OCFileImpl.keywords(ocFile.getKind()));
    PsiElement typed = start < caret ? file.findElementAt(start) : null;
    for (PsiFile each : OCFileImpl.projectFiles(project)) {
      for (PsiElement element : each.getChildren()) {
        if (element instanceof PsiNamedElement named && !(typed != null && typed.getParent() == element)) variants.add(named.getName());
      }
    }
    List<LookupElement> items = variants.stream().filter(v -> v.startsWith(prefix)).<LookupElement>map(LookupElementBuilder::create).toList();
    if (items.isEmpty()) return;
    LookupImpl lookup = new LookupImpl(editor, prefix, items);
    LookupManager.showLookup(editor, lookup);
    if (items.size() == 1 && myInvokedExplicitly && !myAutopopup && CodeInsightSettings.getInstance().AUTOCOMPLETE_ON_CODE_COMPLETION) {
      lookup.finishLookup('\n');
    }
  }
}
