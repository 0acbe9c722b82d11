// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.OCLanguageKind;

import java.util.List;

public interface OCFile extends PsiFile, OCElement {
  OCLanguageKind getKind();

  List<OCIncludeDirective> findIncludeDirectives();
}
