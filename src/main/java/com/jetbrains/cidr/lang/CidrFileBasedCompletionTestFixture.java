/*
 * Checks code completion against an assertion written in the test file, then applies the chosen
 * item and compares the result. readAssertionData splits the assertion text, using
 * ASSERTION_CONTENTS and splitStrings, into a CompletionData holding the completion type,
 * invocation count, expected and forbidden popup items, the item to select and the finishing key.
 * performInWriteAction runs completion with that data and checks the popup through
 * assertPopupContents. It then selects the item in the active lookup from getLookup, finishes with
 * the key and may type more text. setUp saves the autocompletion settings and turns them off, and
 * tearDown puts all three saved values back.
 */
package com.jetbrains.cidr.lang;

import com.intellij.codeInsight.CodeInsightSettings;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.testFramework.UsefulTestCase;
import com.intellij.testFramework.fixtures.CodeInsightTestFixture;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CidrCodeInsightFixture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import org.assertj.core.api.Assertions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test fixture for tests with completion.
 *
 * It provides validation of autocomplete popup items and result of the completion.
 *
 * Assertion format:
 * <pre>
 * &lt;BASIC|SMART[*invocation count]&gt; expected items ^ item to complete =&gt; completion key
 * </pre>
 * Expected items must appear in the popup in the given order; '...' means that there could be some other items
 * in between. Items after '&lt;FORBID&gt;' must not appear in the popup. Items containing '|' are compared
 * against the whole item text, other items against the item name only.
 * The completion key is ENTER, TAB, SPACE, LPAREN, a single character, or TYPE followed by text to type
 * after completing with ENTER.
 */
public class CidrFileBasedCompletionTestFixture extends CidrFileBasedChangeTestFixture<CidrFileBasedCompletionTestFixture.CompletionData> {
  /**
   * Group 2 is the completion type, group 4 the invocation count, group 5 the item text and group
   * 6 the key; for example "<SMART*2> a ... b ^ b => TAB" yields SMART, "2", " a ... b ^ b " and
   * "TAB", and group 6 may be empty.
   */
  public static final Pattern ASSERTION_CONTENTS = Pattern.compile("\\s*(<(BASIC|SMART)(\\*(\\d+))?>)?(.*)?=>[ \\t]*(\\S*)");

  /**
   * Settings values saved in setUp and written back in tearDown.
   */
  private boolean myAutocompletion;
  private boolean mySmartAutocompletion;
  private int myCompletionCaseSensitive;

  /**
   * Named keys map to the character they stand for; any other key name is used as the character
   * itself.
   */
  private static final Map<String, String> COMPLETION_KEYS = new HashMap<>();

  static {
    COMPLETION_KEYS.put("ENTER", "\n");
    COMPLETION_KEYS.put("TAB", "\t");
    COMPLETION_KEYS.put("SPACE", " ");
    COMPLETION_KEYS.put("LPAREN", "(");
  }

  public CidrFileBasedCompletionTestFixture(@NotNull CidrCodeInsightFixture codeInsightFixture,
                                            @NotNull Project project,
                                            @NotNull String assertionBlockPrefix) {
    super(codeInsightFixture, project, assertionBlockPrefix);
  }

  @Override
  protected void performInWriteAction(final CodeInsightTestFixture fixture, final CompletionData data, String errorPrefix) {
    final Item selectedItem = data.myItem;

    final String completionKey;
    final String typingSeq;

    // A key such as "TYPEfoo" accepts the item with Enter and then types "foo"; because the regex
    // key group has no whitespace, the typed text cannot contain spaces.
    if (data.myCompletionKey.startsWith(TYPE_KEY_NAME)) {
      typingSeq = data.myCompletionKey.substring(TYPE_KEY_NAME.length());
      completionKey = COMPLETION_KEYS.get(ENTER_KEY_NAME);
    } else {
      typingSeq = "";
      String keyName = data.myCompletionKey;
      completionKey = COMPLETION_KEYS.getOrDefault(keyName, keyName);
      // A literal one-character key such as "." passes, while an unknown multi-character name such
      // as "ESC" fails here.
      TestCase.assertEquals(errorPrefix + "bad completion key name: '" + keyName + "'", 1, completionKey.length());
    }

    final char completionChar = completionKey.charAt(0);

    fixture.complete(data.myCompletionType, data.myInvocationCount);

    LookupElement[] lookupElements = fixture.getLookupElements();
    TestCase.assertNotNull(errorPrefix, lookupElements);

    final List<Item> expectedItems = data.myItems;
    assertPopupContents(errorPrefix, lookupElements, expectedItems, data.myForbiddenItems);
    // An empty expected list comes from an assertion like "^ => ENTER"; it has already been
    // checked to mean an empty popup, so nothing is selected.
    if (expectedItems != null && expectedItems.isEmpty()) {
      return;
    }

    // With no item named after '^', the first popup element is taken; otherwise the match is by
    // rendered name, or by full text when the item contains '|'.
    final LookupElement item = selectedItem == null ?
      (lookupElements.length > 0 ? lookupElements[0] : null) :
      ContainerUtil.find(lookupElements, element -> {
        Function<LookupElement, String> f = selectedItem.isFullText() ? TO_FULL_TEXT : TO_NAME;
        return selectedItem.getText().equals(f.fun(element));
      });

    String itemsString = StringUtil.join(lookupElements, element -> element.getLookupString(), ", ");
    TestCase.assertNotNull(
      errorPrefix + "can't find item '" + selectedItem + "' in {" + itemsString + "}",
      item);

    final LookupImpl lookup = getLookup();
    // The item must be made current first because finishLookup inserts whichever item is current,
    // using completionChar as the character that accepts it.
    lookup.setCurrentItem(item);
    lookup.finishLookup(completionChar);

    if (!typingSeq.isEmpty()) {
      fixture.type(typingSeq);
    }
  }

  @NotNull
  @Override
  protected CompletionData readAssertionData(String assertionContents) {
    final Matcher matcher = ASSERTION_CONTENTS.matcher(assertionContents);
    // find() rather than matches() lets the pattern match inside longer text; with no "=>" at all
    // the assertion fails here.
    Assertions.assertThat(matcher.find()).isTrue();

    final CompletionType completionType;
    String typeString = matcher.group(2);
    // Without a "<...>" prefix the completion is BASIC, and the invocation count below defaults to
    // 1.
    if (typeString == null || "BASIC".equals(typeString)) {
      completionType = CompletionType.BASIC;
    } else if ("SMART".equals(typeString)) {
      completionType = CompletionType.SMART;
    } else {
      TestCase.fail("unknown completion type: " + typeString);
      return null;
    }

    int invocationCount = 1;
    String icString = matcher.group(4);
    if (icString != null) {
      invocationCount = Integer.parseInt(icString);
    }

    String variantString = matcher.group(5);
    ArrayList<String> variants = splitStrings((variantString == null) ? StringUtil.EMPTY : variantString);

    // Tokens before '^' are the expected popup contents; without '^' the list stays null, so the
    // popup order is not checked and at most one token names the item to select.
    int itemsEndIdx = variants.indexOf("^");
    List<Item> items = null;
    List<Item> forbiddenItems = new ArrayList<>();

    boolean forbidden = false;
    if (itemsEndIdx >= 0) {
      items = new ArrayList<>();
      for (String variant : variants.subList(0, itemsEndIdx)) {
        // Every token after the first <FORBID> marker is forbidden rather than expected.
        if (variant.equals("<FORBID>")) {
          forbidden = true;
          continue;
        }

        Item item = TO_ITEM.fun(variant);
        if (forbidden) {
          forbiddenItems.add(item);
        } else {
          items.add(item);
        }
      }
    }

    Item selectedItem = null;
    // For tokens [a, b, ^, c], itemsEndIdx is 2, so selection starts at 3 and c is chosen; for [c]
    // with no '^' it starts at 0.
    final int selectedItemIdx = (itemsEndIdx < 0) ? 0 : (itemsEndIdx + 1);
    int selectedItemCount = variants.size() - selectedItemIdx;
    TestCase.assertTrue("there should be only one item to select for completion, got " + selectedItemCount + ": " + StringUtil.join(
               variants.subList(selectedItemIdx, variants.size()), ", "), selectedItemCount <= 1);
    if (selectedItemCount == 1) {
      selectedItem = TO_ITEM.fun(variants.get(selectedItemIdx));
    }
    String completionKey = matcher.group(6);
    // A missing key, or text that begins the next assertion block, falls back to ENTER.
    if (completionKey.isEmpty() || completionKey.startsWith(myAssertionBlockPrefix)) {
      completionKey = ENTER_KEY_NAME;
    }

    return new CompletionData(completionType, invocationCount, items, forbiddenItems, selectedItem, completionKey);
  }

  protected LookupImpl getLookup() {
    LookupImpl lookup = (LookupImpl)LookupManager.getInstance(getProject()).getActiveLookup();
    TestCase.assertNotNull(lookup);
    return lookup;
  }

  /**
   * Expected items must appear in popup order, each directly after the previous match unless a
   * "..." precedes it; a trailing "..." allows extra items at the end. For actual [a, b, c, d],
   * [a, ..., c, ...] passes, while [a, c] fails at c and [a, b] fails as unexpected elements.
   * Failures compare the expected and actual lists as strings so the difference is shown.
   */
  private static void assertPopupContents(String errorPrefix,
                                          LookupElement[] lookupElements,
                                          @Nullable List<Item> expectedItems,
                                          List<Item> forbiddenItems) {
    final List<String> actualNames = ContainerUtil.map(lookupElements, TO_NAME);
    final List<String> actualFullTexts = ContainerUtil.map(lookupElements, TO_FULL_TEXT);

    for (final Item item : forbiddenItems) {
      List<String> lookupStrings = item.isFullText() ? actualFullTexts : actualNames;
      String text = item.getText();
      Assertions.assertThat(lookupStrings).withFailMessage("Forbidden item found in lookup: " + text).doesNotContain(text);
    }

    if (expectedItems == null) {
      return;
    }

    int lastFoundIndex = -1;
    boolean canSkip = false;
    for (final Item expectedItem : expectedItems) {
      if ("...".equals(expectedItem.myText)) {
        canSkip = true;
        continue;
      }

      List<String> ais = expectedItem.isFullText() ? actualFullTexts : actualNames;
      final int idx;
      // The search starts after the previous match, so a repeated name matches its next
      // occurrence; when the previous match is the last element, the whole list is searched and an
      // earlier index fails the order check.
      if (lastFoundIndex >= 0 && lastFoundIndex + 1 < ais.size()) {
        idx = lastFoundIndex + 1 + (ais.subList(lastFoundIndex + 1, ais.size()).indexOf(expectedItem.getText()));
      } else {
        idx = ais.indexOf(expectedItem.getText());
      }

      if (idx < 0) {
        TestCase.assertEquals(errorPrefix + "can't find expected item '" + expectedItem + "'", UsefulTestCase.toString(expectedItems),
                     UsefulTestCase.toString(ais)
        );
      } else {
        final int expectedIdx = lastFoundIndex + 1;
        if (idx != expectedIdx &&
            (!canSkip || lastFoundIndex >= idx)) {
          TestCase.assertEquals(errorPrefix + "wrong order of elements", UsefulTestCase.toString(expectedItems),
                       UsefulTestCase.toString(ais)
          );
        }
      }
      lastFoundIndex = idx;
      canSkip = false;
    }

    // Without a trailing "...", the last matched item must be the final popup element.
    if (!canSkip &&
        lastFoundIndex + 1 != actualNames.size()) {
      TestCase.assertEquals(errorPrefix + "unexpected elements were found", UsefulTestCase.toString(expectedItems),
                   UsefulTestCase.toString(actualNames)
      );
    }
  }

  /**
   * Splits on whitespace; double quotes keep spaces inside one token and are dropped, and a
   * backslash makes the next character literal. For example, foo "a b" c\"d gives [foo, a b, c"d],
   * and empty input gives an empty list.
   */
  private static ArrayList<String> splitStrings(@NotNull String vs) {
    ArrayList<String> result = new ArrayList<>();

    boolean inString = false;
    boolean escaped = false;
    StringBuilder current = new StringBuilder();
    // The appended space makes the loop flush the final token.
    for (char c : (vs.trim() + " ").toCharArray()) {
      if (escaped) {
        current.append(c);
        escaped = false;
      }
      else if (c == '\\') {
        escaped = true;
      }
      else if (c == '"') {
        inString = !inString;
      }
      else if (!inString && Character.isWhitespace(c)) {
        if (current.length() != 0) {
          result.add(current.toString());
          current.setLength(0);
        }
      }
      else {
        current.append(c);
      }
    }

    return result;
  }

  @Override
  public void setUp() {
    super.setUp();

    CodeInsightSettings settings = getCodeInsightSettings();
    myAutocompletion = settings.AUTOCOMPLETE_ON_CODE_COMPLETION;
    mySmartAutocompletion = settings.AUTOCOMPLETE_ON_SMART_TYPE_COMPLETION;
    myCompletionCaseSensitive = settings.COMPLETION_CASE_SENSITIVE;
    // With these off, a single completion variant is not inserted at once, so the popup stays open
    // for getLookupElements and getLookup to read.
    settings.AUTOCOMPLETE_ON_CODE_COMPLETION = false;
    settings.AUTOCOMPLETE_ON_SMART_TYPE_COMPLETION = false;
  }

  @Override
  public void tearDown() throws Exception {
    CodeInsightSettings settings = getCodeInsightSettings();
    settings.AUTOCOMPLETE_ON_CODE_COMPLETION = myAutocompletion;
    settings.AUTOCOMPLETE_ON_SMART_TYPE_COMPLETION = mySmartAutocompletion;
    settings.COMPLETION_CASE_SENSITIVE = myCompletionCaseSensitive;
    super.tearDown();
  }

  private static final String ENTER_KEY_NAME = "ENTER";
  private static final String TYPE_KEY_NAME = "TYPE";

  /**
   * One parsed assertion; myItems is null when no '^' was given, while myForbiddenItems is always
   * a list, possibly empty.
   */
  protected final static class CompletionData {
    @NotNull private final CompletionType myCompletionType;
    private final int myInvocationCount;
    @Nullable private final List<Item> myItems;
    @NotNull private final List<Item> myForbiddenItems;
    @Nullable final Item myItem;
    @NotNull final String myCompletionKey;

    private CompletionData(@NotNull CompletionType completionType,
                           int invocationCount,
                           @Nullable List<Item> items,
                           @NotNull List<Item> forbiddenItems,
                           @Nullable Item item,
                           @NotNull String completionKey) {
      myCompletionType = completionType;
      myInvocationCount = invocationCount;
      myItems = items;
      myForbiddenItems = forbiddenItems;
      myItem = item;
      myCompletionKey = completionKey;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      CompletionData data = (CompletionData)o;

      if (myInvocationCount != data.myInvocationCount) return false;
      if (myCompletionType != data.myCompletionType) return false;
      if (myItems != null ? !myItems.equals(data.myItems) : data.myItems != null) return false;
      if (!myForbiddenItems.equals(data.myForbiddenItems)) return false;
      if (myItem != null ? !myItem.equals(data.myItem) : data.myItem != null) return false;
      if (!myCompletionKey.equals(data.myCompletionKey)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      int result = myCompletionType.hashCode();
      result = 31 * result + myInvocationCount;
      result = 31 * result + (myItems != null ? myItems.hashCode() : 0);
      result = 31 * result + myForbiddenItems.hashCode();
      result = 31 * result + (myItem != null ? myItem.hashCode() : 0);
      result = 31 * result + myCompletionKey.hashCode();
      return result;
    }

    @Override
    public String toString() {
      return "CompletionData{" +
             "myCompletionType=" + myCompletionType.name() + "*" + myInvocationCount +
             ", myItems=" + (myItems == null ? null : "{" + StringUtil.join(myItems, ", ") + "}") +
             ", myItem='" + myItem + '\'' +
             ", myCompletionKey='" + myCompletionKey + '\'' +
             '}';
    }
  }

  /**
   * Compares items by the rendered item text, trimmed; an element that renders no text fails the
   * test.
   */
  public static final Function<LookupElement, String> TO_NAME = element -> {
    LookupElementPresentation presentation = new LookupElementPresentation();
    element.renderElement(presentation);
    String text = presentation.getItemText();
    TestCase.assertNotNull(text);
    return text.trim();
  };

  /**
   * Text containing '|' is compared against TO_FULL_TEXT output instead of the bare name.
   */
  public static final Function<String, Item> TO_ITEM = s -> {
    boolean isFullText = s.contains("|");
    return new Item(s, isFullText);
  };

  /**
   * Name "foo", tail "(int x)" and type "void" give "foo(int x) | void", and an empty type gives
   * "foo(int x) | ". Because splitStrings breaks on spaces, such an item must be quoted in the
   * assertion.
   */
  public static final Function<LookupElement, String> TO_FULL_TEXT = element -> {
    LookupElementPresentation p = new LookupElementPresentation();
    element.renderElement(p);
    String text = p.getItemText();
    TestCase.assertNotNull(text);
    return text.trim() + StringUtil.defaultIfEmpty(p.getTailText(), "") + " | " + StringUtil.defaultIfEmpty(p.getTypeText(), "");
  };

  protected static class Item {
    @NotNull private final String myText;
    private final boolean myFullText;

    public Item(@NotNull String text, boolean isFullText) {
      myText = text;
      myFullText = isFullText;
    }

    @NotNull
    public String getText() {
      return myText;
    }

    public boolean isFullText() {
      return myFullText;
    }

    @Override
    public String toString() {
      return myText;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Item item && myText.equals(item.myText) && myFullText == item.myFullText;
    }

    @Override
    public int hashCode() {
      // Hashing only the text stays consistent with equals, since equal items always share their
      // text.
      return myText.hashCode();
    }
  }
}
