/*
 * Checks the C++ code-insight fixture against the mock project that setUp opens: caret and
 * selection markers, typing, completion, find usages, annotation checks, test files picked by test
 * name, and the language standard. The fixtures are built through the create methods, and setUp
 * opens the project only after super.setUp().
 */
package com.jetbrains.cidr;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.lang.OCLanguageStandard;
import com.jetbrains.cidr.lang.fixtures.OCMockProjectFixture;
import junit.framework.AssertionFailedError;

public class CidrCodeInsightFixtureTest extends CidrTestCase<OCMockProjectFixture, CidrExecutionFixture<OCMockProjectFixture>,
  CidrDebuggingFixtureMarker, CidrCodeInsightFixture> {

  @Override
  protected CidrTestDataFixture createTestDataFixture() {
    return new CidrTestDataFixture(CidrPathManager.getCidrSourcesRoot());
  }

  @Override
  protected OCMockProjectFixture createProjectFixture() {
    return new OCMockProjectFixture(myTestDataFixture);
  }

  @Override
  protected CidrCodeInsightFixture createCodeInsightFixture() {
    // The fixture reads its test files from the "codeInsight" test data folder.
    return new CidrCodeInsightFixture(myProjectFixture, myProjectFixture.createCodeInsightAdapter(),
                                      myTestDataFixture.getTestDataFile("codeInsight").getPath(), "cpp");
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // This must follow super.setUp(): the fixtures already exist by then, and the project they
    // attach to is opened only here.
    myProjectFixture.initProject(new CidrTestProjectDescription("projects/mock/project.yaml"));
  }

  public void testCaretGoesToSelectionStart() {
    // The markers are stripped from the text. "int value = 1;" keeps the selection over offsets 4
    // to 9, and the caret lands at the selection start, offset 4.
    PsiFile file = myCodeInsightFixture.configureByTextCpp("int <selection>value</selection> = 1;");
    assertEquals(new TextRange(4, 9), myCodeInsightFixture.getSelection());
    assertEquals(4, myCodeInsightFixture.getCaretOffset());
    assertEquals("value", myCodeInsightFixture.findExpressionAtSelection(file).getText());
  }

  public void testTypeThenCheckResult() {
    myCodeInsightFixture.configureByTextCpp("int x = <caret>;");
    myCodeInsightFixture.type("42");
    // The caret stays after the typed text, so the expected result carries "<caret>" between "42"
    // and ";".
    myCodeInsightFixture.checkResult("int x = 42<caret>;");
  }

  public void testCompletionOffersNamesAndKeywords() {
    myCodeInsightFixture.configureByTextCpp("int whiskers;\nvoid f() { whi<caret> }");
    // The prefix "whi" must offer both the declared name and the keyword.
    myCodeInsightFixture.expectCompletion("whi", "whiskers", "while");
  }

  public void testFindUsages() {
    myCodeInsightFixture.configureByTextCpp("int total = 0;\nvoid add(int n) {\n  total += n;\n}\nint get() { return <caret>total; }");
    myCodeInsightFixture.checkFindUsages("test.cpp:3:3\ntest.cpp:5:20", "total", null);
  }

  public void testAnnotations() throws Exception {
    myCodeInsightFixture.checkAnnotations(myCodeInsightFixture.configureByTextCpp("int main() {\n  return 0;\n}"));
    PsiFile file = myCodeInsightFixture.configureByTextCpp("int main() {\n  return zero; // ERROR: use of undeclared identifier\n}");
    try {
      myCodeInsightFixture.checkAnnotations(file);
      fail("expected annotation not reported");
    }
    catch (AssertionFailedError e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Expected ERROR at line 2: use of undeclared identifier not found"));
    }
  }

  public void testFoo_Bar() throws Exception {
    // The file comes from the test name: "testFoo_Bar" gives "foo-bar.cpp".
    PsiFile file = myCodeInsightFixture.configureByFile(getName());
    assertEquals("foo-bar.cpp", file.getName());
    assertTrue(file.getText().startsWith("int fooBar()"));
  }

  public void testLanguageStandardFromConfiguration() {
    // The standard comes from the configuration of the mock project opened in setUp.
    myCodeInsightFixture.assertLanguageStandard("main.cpp", OCLanguageStandard.CPP17);
  }
}
