// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.psi.visitors;

import com.intellij.psi.PsiRecursiveElementVisitor;
import com.jetbrains.cidr.lang.psi.OCElement;

public class OCRecursiveVisitor extends PsiRecursiveElementVisitor {
  public void visitOCElement(OCElement element) {
    visitElement(element);
  }
}
