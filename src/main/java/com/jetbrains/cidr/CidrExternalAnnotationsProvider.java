package com.jetbrains.cidr;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Annotations from outside the IDE's own annotators, such as a compiler's, added to a code-insight check. Found through
 * {@link java.util.ServiceLoader}; none is registered by default.
 */
public interface CidrExternalAnnotationsProvider {
  /**
   * Puts its annotations into the holder; editor and nodeForInspections may be null, so an
   * implementation must work without them.
   */
  void addExternalAnnotations(@NotNull PsiFile file,
                              @Nullable Editor editor,
                              @NotNull List<? extends PsiElement> nodesForAnnotator,
                              @Nullable PsiElement nodeForInspections,
                              @NotNull TestAnnotationInfoList holder);
}
