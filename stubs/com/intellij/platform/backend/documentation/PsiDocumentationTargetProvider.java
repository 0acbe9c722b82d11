// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.platform.backend.documentation;

import com.intellij.psi.PsiElement;

import java.util.List;

/** Gives the documentation targets of an element; the test hands in its own. */
@FunctionalInterface
public interface PsiDocumentationTargetProvider {
  List<? extends DocumentationTarget> documentationTargets(PsiElement element, PsiElement originalElement);
}
