package com.jetbrains.cidr.lang.daemon;

import org.jetbrains.annotations.NotNull;

/** A quick fix that an expected annotation must offer, by its text, and the file's text after the fix is applied. */
public final class QuickFixResult {
  @NotNull final String myFixText;
  @NotNull final String myResult;

  public QuickFixResult(@NotNull String fixText, @NotNull String result) {
    myFixText = fixText;
    myResult = result;
  }

  /**
   * Returns only the fix text, not the resulting file text, so a listing of fixes stays short.
   */
  @Override
  public String toString() {
    return myFixText;
  }
}
