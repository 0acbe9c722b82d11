// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;

public class TargetElementUtil {
  public static final int REFERENCED_ELEMENT_ACCEPTED = 0x01;
  public static final int ELEMENT_NAME_ACCEPTED = 0x02;
  private static final TargetElementUtil INSTANCE = new TargetElementUtil();

  public static TargetElementUtil getInstance() {
    return INSTANCE;
  }

  public int getReferenceSearchFlags() {
    return REFERENCED_ELEMENT_ACCEPTED | ELEMENT_NAME_ACCEPTED;
  }

  /**
   * The element at the caret, or just before it: what its reference resolves to, or the named element itself, as the
   * flags accept.
   */
  public static PsiElement findTargetElement(Editor editor, int flags) {
    PsiFile file = PsiManager.getInstance(editor.getProject()).findFile(editor.getVirtualFile());
    int offset = editor.getCaretModel().getOffset();
    for (int at : new int[]{offset, offset - 1}) {
      for (PsiElement element = at < 0 ? null : file.findElementAt(at); element != null && element != file; element = element.getParent()) {
        if ((flags & REFERENCED_ELEMENT_ACCEPTED) != 0 && element.getReference() != null) {
          PsiElement resolved = element.getReference().resolve();
          if (resolved != null) return resolved;
        }
        if ((flags & ELEMENT_NAME_ACCEPTED) != 0 && element instanceof PsiNamedElement) return element;
      }
    }
    return null;
  }
}
