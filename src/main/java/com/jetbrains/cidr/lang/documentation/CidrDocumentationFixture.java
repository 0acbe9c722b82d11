package com.jetbrains.cidr.lang.documentation;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives a test the documentation of an element as its {@link Provider} computes it: the full HTML, or the short hint
 * shown on hover.
 */
public class CidrDocumentationFixture {
  /** Computes the documentation of an element; originalElement is the element the caret was at, when there is one. */
  public interface Provider {
    /**
     * May be null, and callers must handle that. The element and the caret element are passed
     * through as given.
     */
    @Nullable
    String getDoc(@Nullable PsiElement element, @Nullable PsiElement originalElement);

    @Nullable
    String getQuickDoc(@Nullable PsiElement element, @Nullable PsiElement originalElement);
  }

  @NotNull private final Provider myProvider;

  public CidrDocumentationFixture(@NotNull Provider provider) {
    myProvider = provider;
  }

  @Nullable
  public String getDoc(@Nullable PsiElement element, @Nullable PsiElement originalElement) {
    // Passes both elements on unchanged, nulls included; the provider decides what null means.
    return myProvider.getDoc(element, originalElement);
  }

  @Nullable
  public String getQuickDoc(@Nullable PsiElement element, @Nullable PsiElement originalElement) {
    // Same as getDoc, but returns the short hover hint instead of the full HTML.
    return myProvider.getQuickDoc(element, originalElement);
  }
}
