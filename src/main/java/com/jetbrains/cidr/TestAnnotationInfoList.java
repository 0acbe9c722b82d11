/*
 * Collects what a check of a file reports: each platform annotation is broken into its severity,
 * range and message and handed to the subclass's annotationAdded, and quick fixes are kept in the
 * order they come.
 */
package com.jetbrains.cidr;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.TextRange;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Receives what a check of a file finds: annotations, handed to {@link #annotationAdded}, and quick fixes, kept. */
public abstract class TestAnnotationInfoList {
  private final List<IntentionAction> myQuickFixes = new ArrayList<>();

  public void annotationsAdded(@NotNull List<Annotation> annotations) {
    for (Annotation each : annotations) {
      annotationAdded(each.getSeverity(), new TextRange(each.getStartOffset(), each.getEndOffset()), each.getMessage());
    }
  }

  public abstract void annotationAdded(@NotNull HighlightSeverity severity, @NotNull TextRange range, @NotNull String message);

  public void createQuickFix(@NotNull TextRange range, @NotNull IntentionAction fix) {
    // Only the fix is kept; its range is dropped.
    myQuickFixes.add(fix);
  }

  @NotNull
  public List<IntentionAction> getQuickFixes() {
    // The live list, not a copy, so fixes added later show up in it.
    return myQuickFixes;
  }
}
