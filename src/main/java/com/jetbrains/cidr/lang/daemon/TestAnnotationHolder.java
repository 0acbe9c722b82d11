package com.jetbrains.cidr.lang.daemon;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.CidrCodeInsightFixture;
import com.jetbrains.cidr.TestAnnotationInfoList;

import org.jetbrains.annotations.NotNull;

/** Collects the quick fixes that a check of the file offers; its annotations are not checked. */
public class TestAnnotationHolder extends TestAnnotationInfoList {
  /**
   * Keeps neither the fixture nor the file.
   */
  public TestAnnotationHolder(@NotNull CidrCodeInsightFixture fixture, @NotNull PsiFile file) {
  }

  /**
   * Drops every annotation, so severity, range and message are never checked here; only quick
   * fixes matter.
   */
  @Override
  public void annotationAdded(@NotNull HighlightSeverity severity, @NotNull TextRange range, @NotNull String message) {
  }
}
