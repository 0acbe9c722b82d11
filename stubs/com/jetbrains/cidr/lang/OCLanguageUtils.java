// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang;

import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.psi.OCFile;

public final class OCLanguageUtils {
  public static OCFile tryGetOCFile(PsiFile file) {
    return file instanceof OCFile ocFile ? ocFile : null;
  }
}
