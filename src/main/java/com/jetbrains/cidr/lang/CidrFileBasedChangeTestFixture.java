/*
 * Runs data-driven editor tests from one source file that holds any number of expectation blocks,
 * each delimited by prefix + ">>" and prefix + "<<" lines. readExpectationBlocks scans the file in
 * order, and each block is split into a header comment, platform requirements, a base text and one
 * or more result variants introduced by lines that start with the prefix. For every block and
 * variant, assertBlock builds the "before" file with only that block's base text in place, lets
 * the subclass act on it through performInWriteAction, and compares the result with the file built
 * from the variant text. Subclasses supply how an assertion line is parsed into data of type T and
 * what action that data triggers.
 */
package com.jetbrains.cidr.lang;

import com.intellij.codeInsight.CodeInsightSettings;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.testFramework.fixtures.CodeInsightTestFixture;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CidrCodeInsightFixture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.assertj.core.api.Assertions;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

public abstract class CidrFileBasedChangeTestFixture<T> {
  @NotNull
  private final CidrCodeInsightFixture myCodeInsightFixture;
  @NotNull
  private final Project myProject;
  protected final String myAssertionBlockPrefix;
  private final Pattern myExpectationBlockStart;
  private final Pattern myExpectationBlockEnd;
  private final Pattern myAssertionStart;
  /**
   * Platform names usable after the ">>" marker, looked up case-insensitively; a name may be
   * negated with a leading '!'.
   */
  private static final Map<String, Boolean> REQUIREMENTS_MAP;

  static {
    final Map<String, Boolean> map = CollectionFactory.createCaseInsensitiveStringMap();
    map.put("windows", SystemInfo.isWindows);
    map.put("unix", SystemInfo.isUnix);
    map.put("linux", SystemInfo.isLinux);
    map.put("mac", SystemInfo.isMac);
    REQUIREMENTS_MAP = Collections.unmodifiableMap(map);
  }

  public CidrFileBasedChangeTestFixture(@NotNull CidrCodeInsightFixture codeInsightFixture,
                                        @NotNull Project project,
                                        @NotNull String assertionBlockPrefix) {
    myCodeInsightFixture = codeInsightFixture;
    myProject = project;
    myAssertionBlockPrefix = assertionBlockPrefix;
    // The prefix is quoted, so regex metacharacters in it are matched literally.
    myExpectationBlockStart = Pattern.compile(Pattern.quote(myAssertionBlockPrefix) + ">>");
    myExpectationBlockEnd = Pattern.compile(Pattern.quote(assertionBlockPrefix) + "<<");
    // Matches a line that begins with the prefix; group 1 is the rest of that line, because '.'
    // stops at the newline.
    myAssertionStart = Pattern.compile("\n" + Pattern.quote(assertionBlockPrefix) + "(.*)");
  }

  public void doTest(final String fileName) throws Exception {
    final String fileText = myCodeInsightFixture.loadFile(fileName);

    final List<ExpectationBlock<T>> expectationBlocks = readExpectationBlocks(fileText);

    for (int i = 0; i < expectationBlocks.size(); i++) {
      assertBlock(fileName, fileText, expectationBlocks, i);
    }
  }

  /**
   * Blocks are replaced from last to first so that earlier ranges keep valid offsets: with blocks
   * [10,30) and [50,80), cutting [50,80) first leaves [10,30) untouched, whereas the reverse order
   * would shift the second range by the length change. Every block other than blockIndex is
   * removed, and everything from the first "<EOF>" onward is dropped.
   */
  protected String textForBlock(String sourceText, List<ExpectationBlock<T>> blocks, int blockIndex, String replacementText) {
    for (int i = blocks.size() - 1; i >= 0; i--) {
      String replacement = i == blockIndex ? replacementText : "";
      sourceText = StringUtil.replaceSubstring(sourceText, blocks.get(i).myRange, replacement);
    }
    int eofIndex = sourceText.indexOf("<EOF>");
    if (eofIndex >= 0) {
      sourceText = sourceText.substring(0, eofIndex);
    }
    return sourceText;
  }

  /**
   * Each search starts at the end of the previous block, so the text between two blocks becomes
   * the next block's header; scanning stops when no further start marker is found.
   */
  private List<ExpectationBlock<T>> readExpectationBlocks(String fileText) {
    int from = 0;
    ArrayList<ExpectationBlock<T>> result = new ArrayList<>();

    ExpectationBlock<T> block;

    while (true) {
      if ((block = readExpectationBlock(fileText, from)) != null) {
        from = block.myRange.getEndOffset();
        result.add(block);
      }
      else {
        break;
      }
    }

    return result;
  }

  private ExpectationBlock<T> readExpectationBlock(final String text, final int from) {
    final Matcher blockStartMatcher = myExpectationBlockStart.matcher(text).region(from, text.length());
    final Matcher blockEndMatcher = myExpectationBlockEnd.matcher(text).region(from, text.length());
    final DocumentImpl doc = new DocumentImpl(text);

    if (!blockStartMatcher.find()) {
      return null;
    }

    // A start marker without a following end marker fails the test instead of returning a partial
    // block.
    Assert.assertTrue(blockEndMatcher.find());

    String comment = doc.getText(TextRange.create(from, blockStartMatcher.start())).trim();
    int blockFirstLine = doc.getLineNumber(blockStartMatcher.start());
    int blockStart = doc.getLineStartOffset(blockFirstLine);
    int blockEnd;
    // The range normally ends at the start of the line after the end marker, so the marker line
    // and its newline are removed; when the end marker sits on the last line, the range stops at
    // that line's start.
    if (doc.getLineNumber(blockEndMatcher.end()) + 1 < doc.getLineCount()) {
      blockEnd = doc.getLineStartOffset(doc.getLineNumber(blockEndMatcher.end()) + 1);
    } else {
      blockEnd = doc.getLineStartOffset(doc.getLineNumber(blockEndMatcher.end()));
    }

    final TextRange blockRange = new TextRange(blockStart, blockEnd);
    Assert.assertTrue(blockRange.getStartOffset() < blockRange.getEndOffset());
    // Requirements are the words after ">>" on the marker line; splitting on single whitespace
    // characters yields empty strings, which nullize turns into null so mapNotNull drops them.
    String requirementsText = doc.getText(TextRange.create(blockStartMatcher.end(), doc.getLineEndOffset(blockFirstLine)));

    List<String> requirements = ContainerUtil.mapNotNull(requirementsText.split("\\s"), requirement -> StringUtil.nullize(StringUtil.trim(requirement)));

    // Base text runs from the line after the start marker up to the line of the first assertion,
    // as returned by readAssertions.
    final int baseTextLine = blockFirstLine + 1;
    final Pair<Integer, List<ResultVariant<T>>> assertionsInfo =
      readAssertions(text, new TextRange(doc.getLineStartOffset(baseTextLine), blockEndMatcher.start()));
    final int baseStart = doc.getLineStartOffset(baseTextLine);
    final int baseEnd = assertionsInfo.first;
    return new ExpectationBlock<>(comment, blockRange, baseTextLine,
                                                  doc.getText(new TextRange(baseStart, baseEnd)), requirements,
                                                  assertionsInfo.second);
  }

  /**
   * Returns the offset where the base text ends together with the variants, sorted by line because
   * the HashMap used to detect duplicates does not keep order.
   */
  private Pair<Integer, List<ResultVariant<T>>> readAssertions(final String assertionsText, final TextRange scanRange) {
    final Matcher startMatcher = myAssertionStart.matcher(assertionsText).region(scanRange.getStartOffset(), scanRange.getEndOffset());
    final ArrayList<Pair<T, Integer>> entries = new ArrayList<>();
    while (startMatcher.find()) {
      final String assertionContents = startMatcher.group(1);
      T data = readAssertionData(assertionContents);
      // start() points at the matched "\n", so +1 is the offset of the prefix at the beginning of
      // the assertion line.
      entries.add(Pair.create(data, startMatcher.start() + 1));
    }

    // A block must contain at least one assertion line, otherwise the base text end cannot be
    // determined.
    Assertions.assertThat(entries).isNotEmpty();

    final Document doc = new DocumentImpl(assertionsText);
    Assert.assertNotNull(doc);
    final int baseTextEnd = doc.getLineStartOffset(doc.getLineNumber(entries.get(0).getSecond()));
    Map<T, ResultVariant<T>> variantMap = new HashMap<>();
    for (int i = 0; i < entries.size(); i++) {
      Pair<T, Integer> start = entries.get(i);
      // A variant's text reaches up to the line of the next assertion, or for the last one up to
      // the line holding the end marker.
      final int endOffset = i == entries.size() - 1 ? scanRange.getEndOffset() : entries.get(i + 1).getSecond();
      final T data = start.first;
      Assert.assertNotNull(data);
      Assert.assertNotNull(start.second);
      final int startLine = doc.getLineNumber(start.second) + 1;
      final int variantStart = doc.getLineStartOffset(startLine);
      final int variantEnd = doc.getLineStartOffset(doc.getLineNumber(endOffset));
      String variantText =
        doc.getText(new TextRange(variantStart, variantEnd)).replace(myAssertionBlockPrefix + "\n", "\n");
      // Two assertion lines that parse to equal data in one block fail the test.
      Assertions.assertThat(variantMap).withFailMessage("duplicate test").doesNotContainKey(data);
      variantMap.put(data, new ResultVariant<>(startLine, data, variantText));
    }

    final List<ResultVariant<T>> variants = new ArrayList<>(variantMap.values());
    variants.sort(Comparator.comparingInt(variant -> variant.myLine));

    return Pair.create(baseTextEnd, variants);
  }

  protected void assertBlock(String fileName,
                             String fileText,
                             List<ExpectationBlock<T>> expectationBlocks,
                             int blockIndex) {
    final ExpectationBlock<T> block = expectationBlocks.get(blockIndex);
    for (String eachRequirement : block.myRequirements) {
      // Example: "windows" on Linux gives value false and not false, so the block is skipped;
      // "!windows" on Windows gives true and true and is skipped too.
      boolean not = eachRequirement.startsWith("!");
      String key = StringUtil.trimLeading(eachRequirement, '!');
      final Boolean value = REQUIREMENTS_MAP.get(key);
      if (value == null) {
        Assert.fail("Unknown test requirement " + key + " in block: " + blockIndex +
                    " source line " + (block.myBaseTextLine + 1));
      }
      if (value == not) {
        System.out.println("Skipping test block " + blockIndex + " requiring " + StringUtil.join(block.myRequirements, " "));
        return;
      }
    }

    // The before text keeps only this block's base text; all other blocks are cut out, so each
    // block is tested in isolation.
    String beforeText = textForBlock(fileText, expectationBlocks, blockIndex, block.myBaseText);

    for (ResultVariant<T> variant : block.myVariants) {
      final T data = variant.myData;
      // Line numbers in the message are 1-based, while the stored lines are 0-based.
      final String errorPrefix =
        "\nTest block: " + blockIndex + " " +
        (StringUtil.isEmptyOrSpaces(block.myHeader) ? "" : ("\n" + block.myHeader)) +
        "\nSource line " + (block.myBaseTextLine + 1) + ":\n\n" + block.myBaseText +
        "\nCompletion at line " + (variant.myLine + 1) + ": '" + data.toString() + "'\n\n" + "Error: ";
      // Each variant is configured afresh from the same before text, so actions from earlier
      // variants do not carry over.
      myCodeInsightFixture.configureByText(beforeText, getFileName(fileName));
      performInWriteAction(myCodeInsightFixture.getFixture(), data, errorPrefix);
      try {
        myCodeInsightFixture.checkResult(textForBlock(fileText, expectationBlocks, blockIndex, variant.myText));
      } catch (Error e) {
        System.err.println("\n" + errorPrefix);
        throw e;
      }
    }
  }

  protected abstract void performInWriteAction(CodeInsightTestFixture codeInsightFixture, T data, String errorPrefix);

  @NotNull
  private static String getFileName(final String fileName) {
    return "test." + FileUtilRt.getExtension(fileName);
  }

  /**
   * Parses the text after the prefix on an assertion line; the result is used as a map key, so
   * equals and hashCode decide which variants count as duplicates.
   */
  protected abstract @NotNull T readAssertionData(final String assertionContents);

  public void setUp() {
  }

  public void tearDown() throws Exception {
  }

  public CodeInsightSettings getCodeInsightSettings() {
    return CodeInsightSettings.getInstance();
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  /**
   * One expected outcome in a block: the 0-based line where its text starts, the parsed assertion
   * data and the text expected after the action.
   */
  public static class ResultVariant<T> {
    public final int myLine;
    public final T myData;
    public final String myText;

    public ResultVariant(final int line, final T data, final String text) {
      myLine = line;
      myData = data;
      myText = text;
    }
  }

  /**
   * A parsed block: the trimmed text preceding it, its full line range including both marker
   * lines, the 0-based first base-text line, the base text, the requirement words and the variants
   * in line order.
   */
  public static class ExpectationBlock<T> {
    public final String myHeader;
    public final TextRange myRange;
    public final int myBaseTextLine;
    public final String myBaseText;
    public final List<String> myRequirements;
    public final Collection<ResultVariant<T>> myVariants;

    public ExpectationBlock(final String header,
                            final TextRange range,
                            final int baseTextLine,
                            final String baseText,
                            List<String> requirements,
                            final Collection<ResultVariant<T>> variants) {
      myHeader = header;
      myRange = range;
      myBaseTextLine = baseTextLine;
      myBaseText = baseText;
      myVariants = variants;
      myRequirements = requirements;
    }
  }
}
