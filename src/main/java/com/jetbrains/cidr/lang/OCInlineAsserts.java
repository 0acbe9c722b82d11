package com.jetbrains.cidr.lang;

import com.intellij.openapi.util.TextRange;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Inline assertions: every block comment of a test file is an assertion about the place where it stands, and the
 * comment's text between its delimiters is the assertion, for example {@code foo bar !W}. A comment that is no
 * assertion says so in its text (for completion, with {@code !COMMENT}).
 */
public final class OCInlineAsserts {
  /**
   * Reluctant, so each comment ends at its first closing delimiter; DOTALL lets one span lines.
   */
  private static final Pattern ASSERTION = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);

  public interface Assert {
    /**
     * Checks one assertion. The content is the text with the other assertions removed, and the range is where this
     * assertion, delimiters included, stands in it.
     */
    void doAssert(@NotNull String content, @NotNull TextRange assertionRange, @NotNull String assertionText);
  }

  /** Hands each assertion of the text to the callback, in the order they stand. */
  public static void doAll(@NotNull String text, @NotNull Assert callback) {
    List<TextRange> assertions = new ArrayList<>();
    Matcher matcher = ASSERTION.matcher(text);
    while (matcher.find()) assertions.add(new TextRange(matcher.start(), matcher.end()));
    for (TextRange assertion : assertions) {
      // A fresh copy per assertion, so the deletions for one do not carry over to the next.
      StringBuilder content = new StringBuilder(text);
      // The length of the removed comments that stood before this one, to shift its range. With
      // comments at 0..5 and 10..16, the second becomes 5..11.
      int removedBefore = 0;
      // The later ones go first, so that the offsets of the earlier ones still hold.
      for (TextRange other : assertions.reversed()) {
        // Identity, so only the assertion being checked stays in the content.
        if (other == assertion) continue;
        content.delete(other.getStartOffset(), other.getEndOffset());
        if (other.getStartOffset() < assertion.getStartOffset()) removedBefore += other.getEndOffset() - other.getStartOffset();
      }
      String assertionText = assertion.substring(text);
      callback.doAssert(content.toString(),
                        new TextRange(assertion.getStartOffset() - removedBefore, assertion.getEndOffset() - removedBefore),
                        assertionText.substring(2, assertionText.length() - 2));
    }
  }
}
