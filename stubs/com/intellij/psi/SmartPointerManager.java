// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in keeps one tree object per file and element objects for as long as the text stands, so a pointer
// holds its element.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public class SmartPointerManager {
  public static SmartPointerManager getInstance(Project project) {
    return project.getService(SmartPointerManager.class);
  }

  public <E extends PsiElement> SmartPsiElementPointer<E> createSmartPsiElementPointer(E element) {
    return () -> element;
  }
}
