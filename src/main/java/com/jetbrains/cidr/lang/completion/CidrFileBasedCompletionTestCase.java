/*
 * Runs completion tests whose data file carries inline assertions. checkCompletions loads the file
 * named after the test and passes its text to OCInlineAsserts.doAll, which calls back doAssert for
 * each assertion. doAssert parses the assertion's flags with readAssertionData, removes the
 * assertion from the document, puts the caret there, invokes completion and compares the lookup
 * strings under one of four modes. The editor's document is rewritten on each assertion.
 */
package com.jetbrains.cidr.lang.completion;

import com.intellij.codeInsight.completion.CodeCompletionHandlerBase;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.OCInlineAsserts;
import com.jetbrains.cidr.lang.fixtures.OCFoundationCodeInsightTestCase;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public abstract class CidrFileBasedCompletionTestCase extends OCFoundationCodeInsightTestCase implements OCInlineAsserts.Assert {
  public CidrFileBasedCompletionTestCase(@NonNls @NotNull String projectRelativePath, @NonNls @NotNull String dataPath, @NotNull String fileExt) {
    super(projectRelativePath, dataPath, fileExt);
  }

  protected void checkCompletions() throws Exception {
    // Forces matching from the start of lookup strings for the rest of the test; the setting is
    // tied to the test root disposable.
    CamelHumpMatcher.forceStartMatching(getTestRootDisposable());
    final PsiFile file = myCodeInsightFixture.configureByFile(getTestName(false));
    final Document document = PsiDocumentManager.getInstance(getProject()).getCachedDocument(file);
    assertNotNull(document);
    final String text = document.getText();
    OCInlineAsserts.doAll(text, this);
  }
  /**
   * STRICT compares the whole lookup with the text in order, WEAK requires the listed items in
   * that order while ignoring others, FORBID requires none of them, and ONLYWARN logs warnings
   * instead of failing.
   */
  enum Mode {STRICT, WEAK, FORBID, ONLYWARN}

  /**
   * Strips each trailing suffix at most once, in this order, e.g. "foo();" loses ";" to give
   * "foo()" and then "()" to give "foo"; "try {}" becomes "try".
   */
  private static String trimExtraInsertions(@NotNull String insertion) {
    insertion = StringUtil.trimEnd(insertion, ";").trim();
    insertion = StringUtil.trimEnd(insertion, "{}").trim();
    insertion = StringUtil.trimEnd(insertion, "()").trim();
    insertion = StringUtil.trimEnd(insertion, "<>").trim();
    insertion = StringUtil.trimEnd(insertion, "=").trim();
    insertion = StringUtil.trimEnd(insertion, ":").trim();
    return insertion;
  }

  @Override
  public void doAssert(@NotNull String content, @NotNull TextRange assertionRange, @NotNull String assertionText) {
    final AssertionData assertionData = readAssertionData(assertionText);
    if (assertionData == null) return;

    // The assertion's start offset stays valid after its text is cut out; the shift moves the
    // caret from there, e.g. a shift of -2 puts it two characters earlier.
    final int offset = assertionRange.getStartOffset() + assertionData.shift;
    final Editor editor = getEditor();
    final Document document = editor.getDocument();

    // Rebuilds the document from content with only this assertion's range removed, so the offset
    // above refers to that text.
    WriteAction.run(() -> document.setText(StringUtil.replaceSubstring(content, assertionRange, "")));

    editor.getCaretModel().moveToOffset(offset);
    // The last flag asks for synchronous completion, so the lookup can be read right after the
    // call; times is 2 when the assertion carried "!D".
    final CodeCompletionHandlerBase handlerBase = new CodeCompletionHandlerBase(assertionData.type, false, false, true);
    handlerBase.invokeCompletion(getProject(), editor, assertionData.times);
    final LookupImpl lookup = (LookupImpl)LookupManager.getActiveLookup(editor);
    // With no lookup and an empty expected text nothing is checked; with a non-empty one, ONLYWARN
    // only logs and every other mode fails.
    if (lookup == null && !assertionData.text.isEmpty()) {
      final String message = "Empty lookup instead of \"" + assertionData.text;
      if (assertionData.mode == Mode.ONLYWARN) {
        LOG.warn(message);
        return;
      }
      else {
        fail(message);
      }
    }
    if (lookup != null) {
      final List<LookupElement> elements = lookup.getItems();
      final List<String> actualStrings = ContainerUtil.map(elements, element -> element.getLookupString().trim());
      // The lookup is hidden once its strings are read, before the next assertion invokes
      // completion again.
      lookup.hide();
      final String actualLookupStrings = StringUtil.join(actualStrings, " ");
      if (assertionData.mode == Mode.STRICT) {
        assertEquals("Expected: \"" + assertionData.text + "\",\n  actual: \"" + actualLookupStrings + '\"', assertionData.text,
                     actualLookupStrings);
      }
      else {
        final ArrayList<String> actual = new ArrayList<>(actualStrings);
        final List<String> expected = StringUtil.split(assertionData.text, " ");
        if (assertionData.mode == Mode.ONLYWARN) {
          // ONLYWARN compares trimmed forms, skips expected items that start with "__", and
          // accepts an actual match with or without "()".
          actual.clear();
          for (String actualString : actualStrings) {
            actual.add(trimExtraInsertions(actualString));
          }
          for (String expectedString : expected) {
            if (expectedString.startsWith("__")) {
              continue;
            }
            expectedString = trimExtraInsertions(expectedString);
            if (!actual.contains(expectedString) && !actual.contains(expectedString + "()")) {
              // The logical line is 0-based, so one is added for the message.
              final int line = editor.offsetToLogicalPosition(assertionRange.getStartOffset()).line + 1;
              final String message =
                "Line: " + line + "\nExpected item: \"" + expectedString + "\",not found in\n         list: \"" + actualLookupStrings + "\"";
              LOG.warn(message);
            }
          }
          return;
        }
        // retainAll keeps, in lookup order, the actual items named in the expected list. For
        // actual "a b c" and expected "c a", it leaves [a, c], which fails WEAK because the order
        // differs. FORBID passes only if nothing is left.
        actual.retainAll(expected);
        if (assertionData.mode == Mode.WEAK) {
          assertEquals("Expected weakly: \"" + assertionData.text + "\",\n         actual: \"" + actualLookupStrings + "\"", expected,
                       actual);
        }
        else {
          assertEmpty("Didn't expect any of: \"" + assertionData.text + "\",\n              actual: \"" + actualLookupStrings + "\"",
                      actual);
        }
      }
    }
  }

  private static class AssertionData {
    final CompletionType type;
    final int times;
    final String text;
    private final Mode mode;
    private final int shift;

    AssertionData(CompletionType type, int times, String text, int shift, Mode mode) {
      this.type = type;
      this.times = times;
      this.text = text;
      this.mode = mode;
      this.shift = shift;
    }
  }

  /**
   * Flags are read in a fixed order: "!COMMENT" skips the assertion, then "!S", "!D", "!<n" and a
   * mode flag. For example, "!S !< 3 !W foo bar" gives SMART, one invocation, shift 3, WEAK and
   * text "foo bar".
   */
  public static AssertionData readAssertionData(@NotNull String assertionText) {
    if (assertionText.contains("!COMMENT")) {
      return null;
    }
    final CompletionType completionType;
    if (assertionText.contains("!S")) {
      completionType = CompletionType.SMART;
      assertionText = assertionText.replace("!S", "");
    }
    else {
      completionType = CompletionType.BASIC;
    }
    int times = 1;
    if (assertionText.contains("!D")) {
      times = 2;
      assertionText = assertionText.replace("!D", "");
    }
    assertionText = assertionText.trim();

    int shift = 0;
    final int i = assertionText.indexOf("!<");
    if (i >= 0) {
      try (Scanner scanner = new Scanner(assertionText.substring(i + 2))) {
        shift = scanner.nextInt();
        // match().end() is the end of the parsed integer within the substring after "!<", so this
        // cuts out the marker together with the number and the whitespace before it.
        assertionText = assertionText.substring(0, i) + assertionText.substring(i + 2 + scanner.match().end());
      }
    }

    assertionText = assertionText.trim();

    final Mode mode;
    // Only the first matching mode flag, checked in this order, is chosen and removed; any other
    // mode flag stays in the text.
    if (assertionText.contains("!O")) {
      mode = Mode.ONLYWARN;
      assertionText = assertionText.replace("!O", "");
    }
    else if (assertionText.contains("!W")) {
      mode = Mode.WEAK;
      assertionText = assertionText.replace("!W", "");
    }
    else if (assertionText.contains("!!")) {
      mode = Mode.FORBID;
      assertionText = assertionText.replace("!!", "");
    }
    else {
      mode = Mode.STRICT;
    }
    assertionText = assertionText.trim();
    // Escape sequences in the assertion become real characters before they are compared with
    // lookup strings.
    assertionText = StringUtil.unescapeStringCharacters(assertionText);
    return new AssertionData(completionType, times, assertionText, shift, mode);
  }
}
