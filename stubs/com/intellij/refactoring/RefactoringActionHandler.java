// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.refactoring;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public interface RefactoringActionHandler {
  void invoke(Project project, Editor editor, PsiFile file, DataContext dataContext);
}
