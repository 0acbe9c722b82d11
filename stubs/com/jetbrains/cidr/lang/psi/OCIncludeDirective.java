// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiFile;

public interface OCIncludeDirective extends OCElement {
  boolean isAngleBrackets();

  String getReferenceText();

  PsiFile getIncludedFile();
}
