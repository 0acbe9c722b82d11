/*
 * Exercises a console filter that turns 'path:line[:column]' and 'path(line[,column])' text in
 * tool output into hyperlinks, against a mock project loaded from a YAML description. Each test
 * writes an output line with '^' and '$' around the text expected to become a link. parseTestInfo
 * strips these markers, records the expected highlight offsets and parses the enclosed text into
 * an expected path, zero-based line and column. assertMatch runs a filter whose processMatch
 * returns the raw matched path, so it checks recognition only; assertLink runs one that builds
 * links from resolved files and compares them to canonical project paths. assertFilter applies
 * each filter at document offsets 0 and 102.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.jetbrains.cidr.CidrCodeInsightFixture;
import com.jetbrains.cidr.CidrTestCase;
import com.jetbrains.cidr.CidrTestDataFixture;
import com.jetbrains.cidr.CidrTestProjectDescription;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture;
import com.jetbrains.cidr.lang.fixtures.OCCodeInsightTestCase;
import com.jetbrains.cidr.lang.fixtures.OCMockProjectFixture;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import junit.framework.TestCase;

import org.assertj.core.api.Assertions;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.JUnit4;

/**
 * Subclasses implement getCidrToolEnvironment, which both filter variants and
 * assertLinkAbsoluteFile rely on; the test methods here are final and run under the JUnit 4
 * runner.
 */
@RunWith(JUnit4.class)
public abstract class CidrPathWithOffsetConsoleFilterTestCase
  extends CidrTestCase<OCMockProjectFixture, CidrExecutionFixture<OCMockProjectFixture>, CidrDebuggingFixture<CidrExecutionFixture<OCMockProjectFixture>>, CidrCodeInsightFixture> {
  /**
   * Serves two roles: the "no end marker" value for pathLineColumnPattern0, and the separator
   * placed around markers in parseTestInfo, so marked-down lines must not contain '\0'.
   */
  private static final char NO_END_MARKER = '\0';
  /**
   * Named-group names shared by the regex built in pathLineColumnPattern0 and the group lookups in
   * getPathAndNumber.
   */
  @Language("RegExp")
  private static final @NotNull String FILE_GROUP = "file";
  @Language("RegExp")
  private static final @NotNull String LINE_GROUP = "line";
  @Language("RegExp")
  private static final @NotNull String COLUMN_GROUP = "column";
  /**
   * Holds patterns built by pathLineColumnPattern0, entered under three-character arrays of start
   * marker, separator and end marker.
   */
  private static final @NotNull Map<char @NotNull [], Pattern> PATTERNS = new ConcurrentHashMap<>();

  /**
   * Tests run on the event dispatch thread; assertFilter still wraps each applyFilter call in a
   * blocking read action.
   */
  @Override
  protected final boolean runInDispatchThread() {
    return true;
  }

  @Override
  protected final @NotNull CidrTestDataFixture createTestDataFixture() {
    return new CidrTestDataFixture(CidrTestDataFixture.getCLionTestData());
  }

  @Override
  protected @Nullable OCMockProjectFixture createProjectFixture() {
    return new OCMockProjectFixture(myTestDataFixture);
  }

  /**
   * The base fixtures must exist before the project is initialized from Paths.yaml; projectFile
   * and every link expectation refer to files of this project.
   */
  @Override
  protected final void setUpFixtures() throws Exception {
    super.setUpFixtures();
    myProjectFixture.initProject(new CidrTestProjectDescription("projects/console_path_filter/Paths.yaml", null,  true));
  }

  @Test
  public final void testNoMatch() {
    // None of these lines carries markers, so each must produce zero items; null reaches the
    // filter as an empty string through assertFilter. The Windows-only cases check that a
    // drive-letter prefix with no line number does not count as a match.
    assertMatch(null);
    assertMatch("");
    assertMatch("/a/file/path");
    assertMatch("/a/file/path:");
    assertMatch("/a/file/path()");
    assertMatch("bunch of words");
    assertMatch(":234");
    assertMatch("()");
    assertMatch("file:a234");
    assertMatch("file::234");
    if (SystemInfo.isWindows) {
      assertMatch("C:/a/file/path");
      assertMatch("C:\\a\\file\\path");
      assertMatch("C:/a/file/path:");
      assertMatch("C:\\a\\file\\path:");
      assertMatch("c:\\a\\file\\path:");
    }
  }

  @Test
  public final void testHangup() throws Exception {
    assertMatch(fileString("OC-8180_short_match.txt"));
    assertMatch(fileString("OC-8180_long_match.txt"));
    // 3000 characters of filler separate the two locations. In the first check both are marked. In
    // the second, each processMatch call sleeps 350 ms and only the first location is marked, so
    // exactly one item must come back.
    String filler = "abc".repeat(1000);
    assertFilter(stringCapturingFilter(0), parseTestInfo("^file:23$ " + filler + "  ^another:34$", '^', '$'));
    assertFilter(stringCapturingFilter(350), parseTestInfo("^file:23$ " + filler + "  another:34", '^', '$'));
  }

  @Test
  public final void testUnicode() {
    // Non-ASCII letters and spaces must stay inside the matched path, whether it starts with a
    // slash, is relative or is a bare file name.
    assertMatch("^/вчера/были большие/но по.пять:13$");
    assertMatch("^вчера/были большие/но по.пять:13$");
    assertMatch("^по.пять:13$");
  }

  @Test
  public final void testMatchAbsolute() {
    assertMatch("^/usr/bin/env:123$");
    assertMatch("JUNK ^/usr/bin/env:123$");
    assertMatch("JUNK ^/my hovercraft/is\tfull/of eels:13$");
    assertMatch("JUNK ^/my_hovercraft/is-full/of.eels:13$ JUNK");
    // Characters such as '+' and '-' inside directory names must not cut the path short.
    assertMatch("hello world ^/private/var/folders/8A/8AZW7cfnG4iQVqwgY-SIGk+++TI/-Tmp-/foo2407525662524492181bar/Paths/Paths/main.m:5$ JUNK");
    if (SystemInfo.isWindows) {
      // Drive-letter paths are expected only on Windows, with either separator or a mix of both.
      assertMatch("JUNK ^C:/Windows/system32/cmd.exe:123$");
      assertMatch("JUNK ^C:\\Windows\\system32\\cmd.exe:123$");
      assertMatch("JUNK ^C:/Windows\\system32/cmd.exe:123$");
      assertMatch("JUNK ^c:\\Windows\\system32\\cmd.exe:123$");
    }
  }

  @Test
  public final void testMatchRelative() {
    assertMatch("^main.m:23$");
    assertMatch("^./main.m:23$");
    assertMatch("05-02-2007 ^22:15:23$"); // time
    assertMatch("^relative_path/main.m:42$");
    assertMatch("^./relative_path/main.m:42$");
    // Without a leading './' or '/', text before a space or tab stays outside the link; with './'
    // the whitespace becomes part of the path.
    assertMatch("relative ^path/main.m:28$");
    assertMatch("^./relative path/main.m:28$");
    assertMatch("relative\t^path/main.m:28$");
    assertMatch("^./relative\tpath/main.m:28$");
    assertMatch("JUNK relative\t^path/with spaces/main.m:28$ JUNK");
    assertMatch("JUNK ^./relative\tpath/with spaces/main.m:28$ JUNK");
    if (SystemInfo.isWindows) {
      assertMatch("^relative_path\\main.m:42$");
    }
  }

  @Test
  public final void testMultipleSlashes() {
    // Doubled separators stay in the matched path unchanged.
    assertMatch("^sdf//file:234$");
    assertMatch("^//file//path:234$");
    if (SystemInfo.isWindows) {
      assertMatch("^sdf\\\\file:234$");
      assertMatch("^C:\\\\file\\\\path:234$");
    }
  }

  @Test
  public final void testMatchSpacesBeforeColon() {
    // A space or tab between the path and the colon prevents any match, so no markers are given.
    assertMatch("JUNK /usr with/bin space/env :13");
    assertMatch("JUNK /usr with/bin space/env\t:13");
    assertMatch("relative_path/main.m :42");
    assertMatch("relative_path/main.m\t:42");
    assertMatch("main.m :42");
    assertMatch("main.m\t:42");
  }

  @Test
  public final void testMatchSpacesAfterColon() {
    // Whitespace after the colon likewise yields no match.
    assertMatch("JUNK /usr with/bin space/env: 13");
    assertMatch("JUNK /usr with/bin space/env:\t13");
    assertMatch("relative_path/main.m: 42");
    assertMatch("relative_path/main.m:\t42");
    assertMatch("main.m: 42");
    assertMatch("main.m:\t42");
  }

  @Test
  public final void testMatchLineAndColumnNumber() {
    // Line numbers must be plain decimal digits that end the number; trailing letters, hex or a
    // letter prefix give no link.
    assertMatch("relative_path/main.m:42asd");
    assertMatch("relative_path/main.m(42asd)");
    assertMatch("relative_path/main.m:0x123");
    assertMatch("relative_path/main.m(0x123)");
    assertMatch("relative_path/main.m(a123)");
    assertMatch("relative_path/main.m(a123)");
    if (SystemInfo.isWindows) assertMatch("relative_path/main.^m:abc:10$");
    else assertMatch("relative_path/main.m:^abc:10$");
    assertMatch("^relative_path/main.m:10$");
    assertMatch("^relative_path/main.m(10)$");
    assertMatch("^relative_path/main.m:10:20$");
    // A trailing ';' or ':' after the numbers is left outside the link.
    assertMatch("^relative_path/main.m:10$;");
    assertMatch("^relative_path/main.m(10)$;");
    assertMatch("^relative_path/main.m:10:20$;");
    assertMatch("^relative_path/main.m:10$:");
    assertMatch("^relative_path/main.m(10)$:");
    assertMatch("^relative_path/main.m:10:20$:");
    assertMatches(Pair.create("relative_path/main.m:10:20:30", new Result[]{new Result(0, 26, new TestHyperlinkInfo("relative_path/main.m", 9, 19)),
                                                               new Result(24, 29, new TestHyperlinkInfo("20", 29, 0))}));
    assertMatch("^relative_path/main.m(^10)$:20$");
    // 99999 is still accepted as a line number, while 100000 yields nothing.
    assertMatch("^relative_path/main.m:99999$");
    assertMatch("^relative_path/main.m(99999)$");
    assertMatch("relative_path/main.m:100000:");
    assertMatch("relative_path/main.m(100000)");
  }

  @Test
  public final void testMatchMultiple() {
    // Several links in one line, in colon and parenthesis forms, with spaces and '...' inside
    // paths; expected items follow the order of the markers.
    assertMatch(
      "and now ^for/something:12$:comp[let]ely ^/different .../the larch:123$,^nudge-nudge:654$ wink-wink" + " and now ^for/something(12)$:comp{let}ely ^/different .../the larch(123)$,^nudge-nudge(654)$ wink-wink");
  }

  @Test
  public final void testMatchPunctuation() {
    // Marks such as ';', '!', quotes and '#' before the path stay outside the link, while '~',
    // '.', '_', '-', '+', '|', '@' and inner brackets are kept in it.
    assertMatch("asd ^path:42$ 123");
    assertMatch("asd\t^path:42$\t123");
    // On Windows the 'd:' in 'asd:path' is taken as a drive letter, so the link starts at 'd'.
    if (SystemInfo.isWindows) assertMatch("as^d:path:42:123$");
    else assertMatch("asd:^path:42:123$");
    assertMatch("asd;^path:42$;123");
    assertMatch("asd!^path:42$!123");
    assertMatch("asd<^path:42$>123");
    assertMatch("asd>^path:42$<123");
    assertMatch("asd=^path:42$=123");
    assertMatch("asd\"^path:42$\"123");
    // A backslash before the path is checked only off Windows, where it is not a path separator.
    if (!SystemInfo.isWindows) assertMatch("asd\\^path:42$\\123");
    assertMatch("asd'^path:42$'123");
    assertMatch("asd`^path:42$`123");
    assertMatch("asd?^path:42$?123");
    assertMatch("asd#^path:42$#123");
    // '$' is part of the text here, so '#' marks the end of the link instead.
    assertMatch("asd$^path:42#$123", '^', '#');
    assertMatch("asd%^path:42$%123");
    assertMatch("asd&^path:42$&123");
    assertMatch("asd*^path:42$*123");
    assertMatch("asd,^path:42$,123");
    // '^' is part of the text here, so '_' marks the start of the link instead.
    assertMatch("asd^_path:42$^123", '_', '$');
    assertMatch("^asd~path:42$~123");
    assertMatch("^asd.path:42$.123");
    assertMatch("^asd_path:42$_123");
    assertMatch("^asd-path:42$-123");
    assertMatch("^asd+path:42$+123");
    assertMatch("^asd(path:42$)123");
    assertMatch("^asd(path(42)$)123");
    assertMatch("^asd(path[42]:42$)123");
    assertMatch("^asd(path{42}:42$)123");
    assertMatch("^asd)path:42$(123");
    assertMatch("^asd|path:42$|123");
    assertMatch("^asd@path:42$@123");
    assertMatch("(^asd(path(42)$)123)");
    assertMatch("[^asd(path[42]:42$)123]");
    assertMatch("{^asd(path{42}:42$)123}");
    assertMatch(")^asd(path(42)$)123(");
    assertMatch("]^asd(path[42]:42$)123{");
    assertMatch("}^asd(path{42}:42$)123[");
  }

  @Test
  public final void testLinkFilename() throws Exception {
    // On a case-insensitive project root the bare 'main.m' is expected to resolve to the top-level
    // 'Main.m', otherwise to 'Paths/main.m'.
    assertLink("^main.m:5$", projectFile(getTestProjectRoot().isCaseSensitive() ? "Paths/main.m" : "Main.m"));
    assertLink("^Paths/main.m:5$", projectFile("Paths/main.m"));
    assertLink("^Main.m:45$", projectFile("Main.m"));
    // Unmarked lines expect no link at all; a bare name containing spaces is not resolved.
    assertLink("with space:25");
    assertLink("^with@.at:15$", projectFile("Paths/dir/DirWith@At/with@.at"));
    assertLink("^inner.c:15$", projectFile("Paths/dir/inner.c"));
    assertLink("^Paren(42)thesis:55$", projectFile("Paths/dir/Dir (42) with parenthesis/Paren(42)thesis"));
    assertLink("^em{33}brace:15$", projectFile("Paths/dir/Dir (42) with parenthesis/With {999} braces/em{33}brace"));
    assertLink("Parenthesis (42) with space:25");
    assertLink("^PathsLib.m:35$", projectFile("PathsLib/PathsLib/PathsLib.m"));
  }

  @Test
  public final void testLinkAbsolutePath() throws Exception {
    assertLinkAbsoluteFile("Paths/main.m");
    assertLinkAbsoluteFile("Paths/with space");
    assertLinkAbsoluteFile("Paths/dir/DirWith@At/with@.at");
    assertLinkAbsoluteFile("Paths/dir/inner.c");
    assertLinkAbsoluteFile("Paths/dir/Dir (42) with parenthesis/Paren(42)thesis");
    assertLinkAbsoluteFile("Paths/dir/Parenthesis (42) with space");
    assertLinkAbsoluteFile("Paths/dir/Dir (42) with parenthesis/With {999} braces/em{33}brace");
    assertLinkAbsoluteFile("PathsLib/PathsLib/PathsLib.m");
  }
  
  @Test
  public final void testLinkHomePath() throws Exception {
    if (SystemInfo.isWindows) {
      return;
    }
    String home = System.getProperty("user.home");
    String homeFileName = ".bash_history";
    File file = new File(home, homeFileName);
    FileUtil.createIfDoesntExist(file);
    assertLink("^~/" + homeFileName + ":3:30$", file.getCanonicalPath());
  }

  @Test
  public final void testLinkRelativePath() throws Exception {
    assertLink("^Paths/main.m:5$", projectFile("Paths/main.m"));
    assertLink("^./Paths/main.m:5$", projectFile("Paths/main.m"));
    assertLink("^Paths/with space:15$", projectFile("Paths/with space"));
    assertLink("^Paths/dir/DirWith@At/with@.at:15$", projectFile("Paths/dir/DirWith@At/with@.at"));
    assertLink("^Paths/dir/inner.c:25$", projectFile("Paths/dir/inner.c"));
    assertLink("^./Paths/dir/inner.c:25$", projectFile("Paths/dir/inner.c"));
    assertLink("^Paths/dir/Dir (42) with parenthesis/Paren(42)thesis:55$", projectFile("Paths/dir/Dir (42) with parenthesis/Paren(42)thesis"));
    assertLink("^Paths/dir/Parenthesis (42) with space:25$", projectFile("Paths/dir/Parenthesis (42) with space"));
    assertLink("^Paths/dir/Dir (42) with parenthesis/With {999} braces/em{33}brace:15$", projectFile("Paths/dir/Dir (42) with parenthesis/With {999} braces/em{33}brace"));
    assertLink("^PathsLib/PathsLib/PathsLib.m:35$", projectFile("PathsLib/PathsLib/PathsLib.m"));
    assertLink("^./PathsLib/PathsLib/PathsLib.m:35$", projectFile("PathsLib/PathsLib/PathsLib.m"));
    if (SystemInfo.isWindows) {
      assertLink("^Paths\\main.m:5$", projectFile("Paths/main.m"));
      assertLink("^Paths/main.m:5$", projectFile("Paths/main.m"));
      assertLink("^./Paths/main.m:5$", projectFile("Paths/main.m"));
    }
    // '..' segments must be normalized, including ones that climb above the project directory and
    // come back down.
    assertLink("^Paths/dir/../main.m:15$", projectFile("Paths/main.m"));
    assertLink("^Paths/dir/../../Paths/../Paths/main.m:15$", projectFile("Paths/main.m"));
    assertLink("^../console_path_filter/Paths/dir/../main.m:15$", projectFile("Paths/main.m"));
    assertLink("^../../../../Paths/dir/../main.m:15$", projectFile("Paths/main.m"));
    assertLink("^./../Paths/main.m:15$", projectFile("Paths/main.m"));
    if (SystemInfo.isWindows) {
      assertLink("^Paths\\dir\\..\\main.m:15$", projectFile("Paths/main.m"));
      assertLink("^..\\..\\..\\..\\Paths\\dir\\..\\main.m:15$", projectFile("Paths/main.m"));
      assertLink("^.\\..\\Paths\\main.m:15$", projectFile("Paths/main.m"));
    }
  }

  @Test
  public final void testGuessAlgorithmGuessSimpleFile() throws Exception {
    // A bare name or a partial path not rooted at the project must lead to the single file under
    // 'Paths/simple_dir'.
    assertLink("^main.cpp:5$", projectFile("Paths/simple_dir/main.cpp"));
  }

  @Test
  public final void testGuessAlgorithmGuessSimpleFileWithPath() throws Exception {
    assertLink("^simple_dir/main.cpp:5$", projectFile("Paths/simple_dir/main.cpp"));
  }

  @Test
  public final void testGuessAlgorithmGuessSimpleFileWithPathSeveralFiles() throws Exception {
    assertLink("^first/ourCoolMain.cpp:5$", projectFile("Paths/simple_dir/first/ourCoolMain.cpp"));
  }

  @Test
  public final void testGuessAlgorithmDoNotGuessTwoCandidates() {
    // Without the 'first/' prefix this name gives no link.
    assertLink("ourCoolMain.cpp:5");
  }

  /**
   * Format arguments: 1 start marker, 2 file, 3 line, 4 column, 5 end marker, 6 file again. The
   * unmarked second copy of the path has no line number after it.
   */
  private static final @NotNull List<@NotNull @NonNls String> MSVC_PATTERNS = Arrays.asList(
    "%1$s%2$s(%3$d)%5$s: warning C4189: 'j': local variable is initialized but not referenced",
    "%1$s%2$s(%3$d)%5$s: warning C4255: 'main': no function prototype given: converting '()' to '(void)'",
    "%1$s%2$s(%3$d)%5$s: warning C4668: 'UNDEFINED_MACRO' is not defined as a preprocessor macro, replacing with '0' for '#if/#elif'",
    "%1$s%2$s(%3$d)%5$s: warning: \"This is a warning.\" [-W#warnings]",
    "%1$s%2$s(%3$d)%5$s: warning: This is a message. [-W#pragma-messages]",
    "%1$s%2$s(%3$d)%5$s: warning: Compiling %6$s [-W#pragma-messages]"
  );

  @Test
  public final void testLinkMsvcNewDiagnostics() {
    // projectFile is called before the stream, so an IOException from it becomes a test failure
    // instead of escaping the lambda.
    try {
      @NonNls String file = projectFile("Paths/main.m");
      int line = 42;
      int column = 9999;
      Stream.concat(MSVC_PATTERNS.stream(),
                    Stream.of("%1$s%2$s(%3$d)%5$s: warning: Last modified on Wed Dec 22 15:35:24 2021 [-W#pragma-messages]"))
        .sequential()
        .flatMap(pattern -> Stream.of(pattern,
                                      pattern.replace("%3$d", "%3$d,%4$d")))
        .map(pattern -> String.format(pattern, '^', file, line, column, '$', file))
        .flatMap(compilerMessage -> Stream.of(compilerMessage,
                                              compilerMessage.replace(File.separatorChar, '/')))
        .distinct()
        .forEachOrdered(compilerMessage -> {
          try {
            assertLink(compilerMessage, file);
          } catch (AssertionError ae) {
            // Reports the failing message along with the assertion text, so the exact message that
            // failed is named.
            fail(String.format("%n%s in compiler message: %s", ae.getMessage(),
                               compilerMessage));
          }
        });
    } catch (IOException ioe) {
      fail(ioe.toString());
    }
  }

  @Test
  public final void testMatchMsvcNewDiagnostics() {
    try {
      @NonNls String file = projectFile("Paths/main.m");
      int line = 42;
      int column = 9999;
      // Same messages as the link test, minus the extra one, checked through assertMatch, so the
      // raw matched path must equal the formatted path.
      MSVC_PATTERNS.stream()
        .flatMap(pattern -> Stream.of(pattern,
                                      pattern.replace("%3$d", "%3$d,%4$d")))
        .map(pattern -> String.format(pattern, '^', file, line, column, '$', file))
        .flatMap(compilerMessage -> Stream.of(compilerMessage,
                                              compilerMessage.replace(File.separatorChar, '/')))
        .distinct()
        .forEachOrdered(compilerMessage -> {
          try {
            assertMatch(compilerMessage);
          } catch (AssertionError ae) {
            fail(String.format("%n%s in compiler message: %s", ae.getMessage(),
                               compilerMessage));
          }
        });
    } catch (IOException ioe) {
      fail(ioe.toString());
    }
  }

  /**
   * Arguments: 1 start marker, 2 file, 3 line, 4 end marker. The space before '(' is accepted by
   * the optional space in the parenthesis pattern, which keeps it out of the path.
   */
  private static final @NotNull List<@NotNull @NonNls String> VLD_PATTERNS = Arrays.asList(
    "%1$s%2$s (%3$d)%4$s: foo.exe!main() + 0xA bytes",
    "%1$s%2$s (%3$d)%4$s: kernel32.dll!__BaseThreadInitThunk() + 0x14 bytes"
  );

  @Test
  public final void testLinkVisualLeakDetector() {
    try {
      @NonNls String file = projectFile("Paths/main.m");
      int line = 42;
      VLD_PATTERNS.stream()
        .map(pattern -> String.format(pattern, '^', file, line, '$', file))
        .flatMap(compilerMessage -> Stream.of(compilerMessage,
                                              compilerMessage.replace(File.separatorChar, '/')))
        .distinct()
        .forEachOrdered(compilerMessage -> {
          try {
            assertLink(compilerMessage, file);
          } catch (AssertionError ae) {
            fail(String.format("%n%s in compiler message: %s", ae.getMessage(),
                               compilerMessage));
          }
        });
    } catch (IOException ioe) {
      fail(ioe.toString());
    }
  }

  @Test
  public final void testMatchVisualLeakDetector() {
    try {
      @NonNls String file = projectFile("Paths/main.m");
      int line = 42;
      VLD_PATTERNS.stream()
        .map(pattern -> String.format(pattern, '^', file, line, '$', file))
        .flatMap(compilerMessage -> Stream.of(compilerMessage,
                                              compilerMessage.replace(File.separatorChar, '/')))
        .distinct()
        .forEachOrdered(compilerMessage -> {
          try {
            assertMatch(compilerMessage);
          } catch (AssertionError ae) {
            fail(String.format("%n%s in compiler message: %s", ae.getMessage(),
                               compilerMessage));
          }
        });
    } catch (IOException ioe) {
      fail(ioe.toString());
    }
  }
  
  @Test
  public final void testInternalTestCodeIsCorrect() {
    // Checks the expectation parser itself: text line and column are 1-based, stored 0-based, and
    // a missing column becomes 0.
    Assertions.assertThat(getPathAndNumberColon("regular.c:42")).isEqualTo(new TestHyperlinkInfo("regular.c", 41, 0));
    Assertions.assertThat(getPathAndNumberColon("regular.c:43:44")).isEqualTo(new TestHyperlinkInfo("regular.c", 42, 43));
    Assertions.assertThat(getPathAndNumberParenthesis("msvc.c(42)")).isEqualTo(new TestHyperlinkInfo("msvc.c", 41, 0));
    Assertions.assertThat(getPathAndNumberParenthesis("msvc.c(43,44)")).isEqualTo(new TestHyperlinkInfo("msvc.c", 42, 43));
  }

  @Test
  public final void testFileUpdates() throws Exception {
    final String fileName = "test_new_file.c";

    // A separate code-insight fixture is set up only to create and delete a project file, and it
    // is torn down in the finally block.
    final CidrCodeInsightFixture codeInsightFixture = new CidrCodeInsightFixture(myProjectFixture,
                                                                                 OCCodeInsightTestCase.createProjectAdapter(myProjectFixture));
    codeInsightFixture.setUp();
    try {
      // The link must follow the file's existence: none before creation, one after
      // configureByText, none after deleteCreatedFiles.
      assertLink("test_new_file.c:5");

      codeInsightFixture.configureByText("void f(){}", fileName);
      assertLink("^test_new_file.c:5$", projectFile(fileName));

      codeInsightFixture.deleteCreatedFiles();
      assertLink("test_new_file.c:5");
    }
    finally {
      codeInsightFixture.tearDown();
    }
  }

  /**
   * Reads a project file's whole content as text, locating it through projectFile.
   */
  private String fileString(String filename) throws IOException {
    return FileUtil.loadFile(new File(projectFile(filename)));
  }

  /**
   * Asserts that the file exists, then returns its canonical path with symlinks and '..' resolved,
   * so each expected path has one spelling.
   */
  protected final @NotNull @NlsSafe String projectFile(String filename) throws IOException {
    final File file = myProjectFixture.findProjectSubIOFile(filename);
    assertTrue("can't find project file: '" + filename + " (" + file.getPath() + ")'", file.exists());
    return file.getCanonicalPath();
  }

  /**
   * expectedFileNames pairs by index with the marked links in closing order, so there must be at
   * least as many names as links.
   */
  protected final void assertLink(@NotNull @NonNls String markedDownLine, @NotNull @NlsSafe String... expectedFileNames) {
    assertLink(markedDownLine, '^', '$', expectedFileNames);
  }

  private void assertLink(@NotNull @NonNls String markedDownLine, char startMarkerChar, char endMarkerChar, @NotNull @NlsSafe String... expectedFileNames) {
    // Overrides createHyperlinkInfo so each resolved file comes back as a TestHyperlinkInfo value
    // that assertFilter can compare.
    final CidrPathWithOffsetConsoleFilter filter = new CidrPathWithOffsetConsoleFilter(getProject(), getCidrToolEnvironment(),
                                                                                       myProjectFixture.getProjectIODir()) {
      @Override
      protected @NotNull HyperlinkInfo createHyperlinkInfo(final @NotNull VirtualFile file, int line, int column) {
        return new TestHyperlinkInfo(file, line, column);
      }
    };
    final Pair<String, Result[]> result = parseTestInfo(markedDownLine, startMarkerChar, endMarkerChar);
    // Replaces the path parsed from the marked text with the expected resolved file path; line and
    // column stay as parsed.
    for (int i = 0; i < result.second.length; i++) {
      Result r = result.second[i];
      r.myInfo.setFilePath(expectedFileNames[i]);
    }
    assertFilter(filter, result);
  }

  /**
   * Checks one project file written as its local canonical path and as the tool environment's
   * path; both must resolve to the local file. On Windows the forward-slash form is also checked,
   * and assertFilter compares paths independently of separators.
   */
  private void assertLinkAbsoluteFile(@NotNull String fileName) throws Exception {
    @NlsSafe String localPath = projectFile(fileName);
    String envPath = getCidrToolEnvironment().toEnvPath(localPath);

    assertLink("^" + localPath + ":15$", localPath);
    assertLink("^" + envPath + ":15$", localPath);

    if (SystemInfo.isWindows) {
      localPath = localPath.replace('\\', '/');

      assertLink("^" + localPath + ":15$", localPath);
      assertLink("^" + envPath + ":15$", localPath);
    }
  }

  /**
   * Uses '^' and '$' as markers; null yields no expected items.
   */
  protected final void assertMatch(@Nullable @NonNls String markedDownLine) {
    assertMatch(markedDownLine, '^', '$');
  }

  private void assertMatch(@Nullable String markedDownLine, char startMarkerChar, char endMarkerChar) {
    assertMatches(parseTestInfo(markedDownLine, startMarkerChar, endMarkerChar));
  }

  private void assertMatches(Pair<String, Result[]> result) {
    assertFilter(stringCapturingFilter(0), result);
  }

  /**
   * processMatch skips file resolution and returns the matched text with its line and column, so
   * tests see exactly what was recognized. A positive delay sleeps once per match, and an
   * interruption fails the test.
   */
  private CidrPathWithOffsetConsoleFilter stringCapturingFilter(long processingDelayMillis) {
    return new CidrPathWithOffsetConsoleFilter(getProject(), getCidrToolEnvironment(), myProjectFixture.getProjectIODir()) {
      @Override
      protected @NotNull HyperlinkInfo processMatch(
        @NotNull ConsoleRegexMaster consoleRegexMaster,
        @NotNull String matchedPath,
        int line,
        int column
      ) {
        if (processingDelayMillis > 0) {
          try {
            Thread.sleep(processingDelayMillis);
          }
          catch (InterruptedException e) {
            TestCase.fail("test interrupted");
          }
        }
        return new TestHyperlinkInfo(matchedPath, line, column);
      }
    };
  }

  /**
   * Runs each expectation at offset 0 and 102, as if the line followed 102 characters of earlier
   * output; for '^main.m:23$' the item must span 0..9, then 102..111.
   */
  private static void assertFilter(CidrPathWithOffsetConsoleFilter filter, Pair<String, Result[]> result) {
    assertFilter(filter, 0, result.first, result.second);
    int offset = 102;
    assertFilter(filter, offset, result.first, result.second);
  }

  /**
   * applyFilter receives the document length up to the end of the line, so highlight offsets are
   * absolute and each expected start and end is shifted by offset.
   */
  private static void assertFilter(CidrPathWithOffsetConsoleFilter filter, int offset, @Nullable String line, Result[] expectedItems) {
    var l = ObjectUtils.notNull(line, "");
    int totalLength = offset + l.length();
    // Runs under a blocking read action; a null result counts as no items.
    Filter.Result result = ReadAction.computeBlocking(() -> filter.applyFilter(l, totalLength));
    List<Filter.ResultItem> items = result == null ? Collections.emptyList() : result.getResultItems();
    String lineInfo = "[for line '" + (line == null ? "null" : line) + "', offset " + offset + "]";
    assertNotNull(lineInfo, items);
    assertEquals(lineInfo, expectedItems.length, items.size());

    for (int i = 0; i < expectedItems.length; i++) {
      final Result expectedItem = expectedItems[i];
      Filter.ResultItem item = items.get(i);
      // Both filter variants create TestHyperlinkInfo, so the cast holds; paths are compared after
      // conversion to '/' separators.
      final TestHyperlinkInfo info = (TestHyperlinkInfo)item.getHyperlinkInfo();
      assertEquals("Unexpected path for " + lineInfo,
                   FileUtil.toSystemIndependentName(expectedItem.myInfo.getFilePath()),
                   FileUtil.toSystemIndependentName(info.getFilePath()));
      assertEquals("Unexpected line for " + lineInfo, expectedItem.myInfo.getLine(), info.getLine());
      assertEquals("Unexpected column for " + lineInfo, expectedItem.myInfo.getColumn(), info.getColumn());
      assertEquals("Unexpected highlighting start offset for " + lineInfo, expectedItem.myStart + offset, item.getHighlightStartOffset());
      assertEquals("Unexpected highlighting end offset for " + lineInfo, expectedItem.myEnd + offset, item.getHighlightEndOffset());
    }
  }

  /**
   * One expected link: its highlight range in the marker-free line plus the expected path, line
   * and column. myInfo and myEnd are filled in when the closing marker is reached.
   */
  private static final class Result {
    private TestHyperlinkInfo myInfo;
    private final int myStart; // relative
    private int myEnd;

    private Result(int hlStart, int hlEnd, TestHyperlinkInfo info) {
      myInfo = info;
      myStart = hlStart;
      myEnd = hlEnd;
    }
  }

  private static @NotNull Pair<String, Result[]> parseTestInfo(@Nullable @NonNls String markedDownLine, char startMarkerChar, char endMarkerChar) {
    if (markedDownLine == null) return Pair.create(null, new Result[0]);
    // need to split the line on markers and save them marked in a convenient way. markers may be nested.

    String startMarker = String.valueOf(startMarkerChar);
    String endMarker = String.valueOf(endMarkerChar);
    @NonNls String resultString;
    // Each marker is wrapped in '\0', so splitting on '\0' leaves every marker as a fragment of
    // its own; any character equal to a marker always acts as one.
    resultString = markedDownLine.replaceAll(Pattern.quote(startMarker), NO_END_MARKER + Matcher.quoteReplacement(startMarker) + NO_END_MARKER);
    resultString = resultString.replaceAll(Pattern.quote(endMarker), NO_END_MARKER + Matcher.quoteReplacement(endMarker) + NO_END_MARKER);
    List<@NonNls String> fragments = new ArrayList<>(Arrays.asList(resultString.split("\0")));

    int totalLength = 0;
    ArrayList<Pair<StringBuilder, Result>> itemsInProgress = new ArrayList<>();
    ArrayList<Result> items = new ArrayList<>();
    StringBuilder lineBuilder = new StringBuilder();
    while (!fragments.isEmpty()) {
      final String fragment = fragments.remove(0);
      if (fragment.equals(startMarker)) {
        itemsInProgress.add(Pair.create(new StringBuilder(), new Result(totalLength, 0, new TestHyperlinkInfo())));
      }
      else if (fragment.equals(endMarker)) {
        // remove(0) takes the earliest-opened entry, so overlapping ranges close in opening order
        // and results are ordered by closing; an end marker with nothing open throws.
        final Pair<StringBuilder, Result> itemInfo = itemsInProgress.remove(0);
        @NonNls String itemString = itemInfo.first.toString(); // accumulated string
        @Nullable TestHyperlinkInfo pathAndNumber;

        pathAndNumber = getPathAndNumberColon(itemString);
        if (pathAndNumber == null) {
          pathAndNumber = getPathAndNumberParenthesis(itemString);
          assertNotNull("Incorrect test pattern: " + itemString, pathAndNumber);
        }

        final Result item = itemInfo.second;
        item.myInfo = pathAndNumber;
        item.myEnd = totalLength;
        items.add(item);
      }
      else {
        for (Pair<StringBuilder, Result> itemInfo : itemsInProgress) {
          itemInfo.first.append(fragment);
        }
        lineBuilder.append(fragment);
        totalLength += fragment.length();
      }
    }
    // Every start marker must have been closed.
    assertEmpty(itemsInProgress);
    return Pair.create(lineBuilder.toString(), items.toArray(new Result[0]));
  }

  /**
   * Gets the pattern through computeIfAbsent on PATTERNS; pathLineColumnPattern0 compiles it.
   */
  private static @NotNull Pattern pathLineColumnPattern(char startMarker, char lineColumnSeparator, char endMarker) {
    return PATTERNS.computeIfAbsent(new char[]{startMarker, lineColumnSeparator, endMarker},
                                    key -> pathLineColumnPattern0(key[0], key[1], key[2]));
  }

  /**
   * Builds an anchored regex: a lazy file group, the quoted start marker, the line digits, then
   * optionally the separator and the column digits. Laziness gives the file the shortest prefix
   * that lets the rest match, so 'main.m:10:20' splits into 'main.m', 10, 20 rather than
   * 'main.m:10', 20.
   */
  private static @NotNull Pattern pathLineColumnPattern0(char startMarker, char lineColumnSeparator, char endMarker) {
    final @NonNls String regex;
    if (endMarker == NO_END_MARKER) {
      regex = "^(?<" + FILE_GROUP + ">.+?)" +
              "\\Q" + startMarker + "\\E" +
              "(?<" + LINE_GROUP + ">\\d+)" +
              "(?:\\Q" + lineColumnSeparator + "\\E" +
              "(?<" + COLUMN_GROUP + ">\\d+))?" +
              "$";
    }
    else {
      // With an end marker, a single space before the start marker is allowed and left out of the
      // file group, so 'foo.c (42)' yields file 'foo.c'.
      regex = "^(?<" + FILE_GROUP + ">.+?) ?" +
              "\\Q" + startMarker + "\\E" +
              "(?<" + LINE_GROUP + ">\\d+)" +
              "(?:\\Q" + lineColumnSeparator + "\\E" +
              "(?<" + COLUMN_GROUP + ">\\d+))?" +
              "\\Q" + endMarker + "\\E" +
              "$";
    }
    return Pattern.compile(regex);
  }

  /**
   * Colon form: ':' is both the start marker and the line-column separator, with no end marker.
   */
  @Nullable
  private static TestHyperlinkInfo getPathAndNumberColon(@NotNull CharSequence line) {
    return getPathAndNumber(line, ':');
  }
  
  /**
   * Parenthesis form, 'path(line)' or 'path(line,column)'.
   */
  @Nullable
  private static TestHyperlinkInfo getPathAndNumberParenthesis(@NotNull CharSequence line) {
    return getPathAndNumber(line, '(', ',', ')');
  }
  
  @Nullable
  private static TestHyperlinkInfo getPathAndNumber(@NotNull CharSequence line, char startMarker) {
    return getPathAndNumber(line, startMarker, startMarker);
  }
  
  @Nullable
  private static TestHyperlinkInfo getPathAndNumber(@NotNull CharSequence line, char startMarker, char lineColumnSeparator) {
    return getPathAndNumber(line, startMarker, lineColumnSeparator, NO_END_MARKER);
  }

  /**
   * Returns null unless the whole text matches. Numbers are converted from 1-based to 0-based, and
   * a missing column gives 0; for example, 'msvc.c(43,44)' yields ('msvc.c', 42, 43).
   */
  @Nullable
  private static TestHyperlinkInfo getPathAndNumber(@NotNull CharSequence line,
                                                    char startMarker,
                                                    char lineColumnSeparator,
                                                    char endMarker) {
    final Pattern pattern = pathLineColumnPattern(startMarker, lineColumnSeparator, endMarker);
    final Matcher matcher = pattern.matcher(line);

    if (matcher.matches()) {
      String file = matcher.group(FILE_GROUP);
      int lineNumber = Integer.parseInt(matcher.group(LINE_GROUP)) - 1;
      @NlsSafe @Nullable String columnNumberRaw = matcher.group(COLUMN_GROUP);
      int columnNumber = columnNumberRaw == null ? 0 : Integer.parseInt(columnNumberRaw) - 1;
      return new TestHyperlinkInfo(file, lineNumber, columnNumber);
    }
    return null;
  }

  /**
   * Tool environment for both filter variants and for converting local paths in
   * assertLinkAbsoluteFile.
   */
  protected abstract @NotNull CidrToolEnvironment getCidrToolEnvironment();
}
