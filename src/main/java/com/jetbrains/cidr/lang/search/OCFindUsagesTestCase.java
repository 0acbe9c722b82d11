/*
 * Drives find-usages tests from marker comments written inside the test project's files. At setup
 * every file under the project directory is scanned for markers of the form slash-star, an
 * optional one-character modifier, then space-separated test names, star-slash; each becomes a
 * Usage at the position just after the marker, grouped by test name. A test then looks up its own
 * case by test name, puts the caret at each start position in turn and checks that find usages
 * returns the sorted list of expected positions, both on and off the dispatch thread. The keyword
 * check instead asserts that no target element exists at positions marked with an at sign.
 */
package com.jetbrains.cidr.lang.search;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.cidr.lang.fixtures.OCCodeInsightTestCase;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCFindUsagesTestCase extends OCCodeInsightTestCase {

  /**
   * Test name to its marked usages; filled in setUp and read by every test helper.
   */
  Map<String, FindUsageCase> myUsageCases;

  public OCFindUsagesTestCase(String relativeProjectPath) {
    super(relativeProjectPath);
  }

  @Override
  public void setUp() throws Exception {
    super.setUp();
    // Scanning needs the project directory, so it must follow super.setUp.
    myUsageCases = readTestData();
  }

  //---------------------------------------------------------------------
  // test helpers

  protected void doTestFindUsages() {
    // No scope is passed on to the fixture's find-usages checks.
    doTestFindUsages(null);
  }

  /**
   * Every marked position except SINK is used as a caret start, and each must find the same full
   * set of usages within the optional scope, both on the dispatch thread and off it.
   */
  protected void doTestFindUsages(@Nullable SearchScope scope) {
    FindUsageCase aCase = getUsageCase();
    Collection<Usage> usages = aCase.usages;
    String expected = getExpectedUsages(usages);
    for (Usage usage : usages) {
      // SINK markers are only expected results and never caret starts; SOURCE markers are caret
      // starts but are left out of the expected text, and NONE and DEFAULT markers serve as both.
      if (usage.type != Usage.Type.SINK) {
        myCodeInsightFixture.getFixture().openFileInEditor(usage.file);
        getEditor().getCaretModel().moveToLogicalPosition(new LogicalPosition(usage.line, usage.column));
        // The usage's position string is passed as the label identifying which start position is
        // being checked.
        myCodeInsightFixture.checkFindUsages(expected, usage.toString(), scope);
        myCodeInsightFixture.checkFindUsagesOnNonDispatchThread(expected, usage.toString(), scope);
      }
    }
  }

  protected void doTestFindUsagesKeyword() {
    // Unlike doTestFindUsages, this walks the cases of every test name, not only the current
    // test's.
    for (FindUsageCase usageCase : myUsageCases.values()) {
      for (Usage usage : usageCase.usages) {
        if (usage.type == Usage.Type.NONE) {
          myCodeInsightFixture.getFixture().openFileInEditor(usage.file);
          LogicalPosition pos = new LogicalPosition(usage.line, usage.column);
          getEditor().getCaretModel().moveToLogicalPosition(pos);
          PsiElement targetElement = TargetElementUtil.findTargetElement(getEditor(), TargetElementUtil.getInstance().getReferenceSearchFlags());

         assertNull("find usages for keyword is incorrect: " + usage, targetElement);
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private FindUsageCase getUsageCase() {
    String name = getTestName(true);
    FindUsageCase aCase = myUsageCases.get(name);
    assertNotNull("can't find data for " + name, aCase);

    Collection<Usage> usages = aCase.usages;
    // A case that has SOURCE markers must have at least one other marker, since SOURCE positions
    // are excluded from the expected text and would otherwise leave it empty.
    Usage oneDirectionRef = ContainerUtil.find(usages, usage -> usage.type == Usage.Type.SOURCE);
    if (oneDirectionRef != null) {
      Usage validUsage = ContainerUtil.find(usages, usage -> usage.type != Usage.Type.SOURCE);
      assertNotNull("not a single usage is found for " + name, validUsage);
    }
    return aCase;
  }

  private static String getExpectedUsages(Collection<Usage> usages) {
    // SOURCE usages map to null and are skipped; sorting makes the expected text independent of
    // the HashSet's iteration order.
    List<String> strings = ContainerUtil.sorted(ContainerUtil.skipNulls(
      ContainerUtil.map(usages,
                        usage ->
                          usage.type == Usage.Type.SOURCE ? null : usage.toString())));
    return StringUtil.join(strings, "\n");
  }

  private HashMap<String, FindUsageCase> readTestData() {

    // Usage does not override equals or hashCode, so the HashSet compares by identity and markers
    // at distinct positions are never merged.
    MultiMap<String, Usage> usageMap = new MultiMap<String, Usage>() {
      @NotNull
      @Override
      protected Collection<Usage> createCollection() {
        return new HashSet<Usage>();
      }
    };

    VfsUtilCore.processFilesRecursively(myProjectFixture.getProjectDir(), file -> {
      // Directories are entered by the traversal itself; returning true keeps the walk going.
      if (file.isDirectory()) return true;

      Document doc = FileDocumentManager.getInstance().getDocument(file);
      // For a marker reading !foo bar between comment delimiters, group 1 is "!" and group 2 is
      // "foo bar"; the pattern allows at most one modifier character.
      Matcher m = Pattern.compile("/\\*([\\?!@])?([\\w ]+)\\*/").matcher(doc.getText());

      while (m.find()) {
        String modifiers = m.group(1);
        String testName = m.group(2);
        // The position recorded is the offset just past the closing delimiter, with zero-based
        // line and column.
        int offset = m.end();
        int lineNumber = doc.getLineNumber(offset);
        int column = offset - doc.getLineStartOffset(lineNumber);
        Usage.Type type = Usage.Type.DEFAULT;
        // Since group 1 holds a single character, at most one branch applies; an unprefixed marker
        // stays DEFAULT.
        if (modifiers != null) {
          if (modifiers.contains("!")) type = Usage.Type.SOURCE;
          else if (modifiers.contains("?")) type = Usage.Type.SINK;
          else if (modifiers.contains("@")) type = Usage.Type.NONE;
        }
        // Several space-separated names register the same position under each test name.
        for (String t : testName.split(" ")) {
          usageMap.putValue(t, new Usage(type, file, lineNumber, column));
        }

      }
      return true;
    });

    HashMap<String, FindUsageCase> cases = new HashMap<>();
    for (Map.Entry<String, Collection<Usage>> entry : usageMap.entrySet()) {
      String testName = entry.getKey();
      Collection<Usage> usages = entry.getValue();
      cases.put(testName, new FindUsageCase(usages));
    }
    return cases;
  }

  private static class Usage {
    public enum Type {
      DEFAULT, SOURCE, SINK, NONE,
    }

    final Type type;
    final VirtualFile file;
    final int line, column;

    Usage(Type type, VirtualFile file, int line, int column) {
      this.type = type;
      this.file = file;
      this.line = line;
      this.column = column;
    }

    @Override
    public String toString() {
      return file.getName() + ":" + (line + 1) + ":" + (column + 1);
    }
  }

  private static class FindUsageCase {
    final Collection<Usage> usages;
    FindUsageCase(Collection<Usage> usages) {
      this.usages = usages;
    }
  }

}
