/*
 * Base for tests that run completion inside a data file and compare the changed file with the
 * expected text through a change-test fixture. setUp builds and sets up that fixture, adjusts
 * formatting settings and turns off placeholders in call insertions for the project. tearDown
 * undoes the fixture and the project setting. myFormattingFixture is assigned only in
 * setUpFixtures, so it must already have run when setUp configures formatting.
 */
package com.jetbrains.cidr.lang.completion;

import com.jetbrains.cidr.CidrFormattingFixture;
import com.jetbrains.cidr.lang.CidrFileBasedChangeTestFixture;
import com.jetbrains.cidr.lang.CidrFileBasedCompletionTestFixture;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.editor.completion.CallableInsertUtils;
import com.jetbrains.cidr.lang.fixtures.OCFoundationCodeInsightTestCase;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public abstract class OCCompletionResultTestCase extends OCFoundationCodeInsightTestCase {
  protected final OCLanguageKind myDefaultLanguageKind;

  protected CidrFileBasedChangeTestFixture myFileBasedChangeTestFixture;
  protected CidrFormattingFixture myFormattingFixture;

  public OCCompletionResultTestCase(@NotNull String projectRelativePath,
                                    @NotNull OCLanguageKind defaultLanguageKind,
                                    @NotNull String dataDir) {
    super(projectRelativePath, dataDir, defaultLanguageKind.getDefaultSourceExtension());
    myDefaultLanguageKind = defaultLanguageKind;
  }

  protected final void doTest() throws Exception {
    doTest(myDefaultLanguageKind);
  }

  protected void doTest(OCLanguageKind language) throws Exception {
    // The file name is taken from the test name and the given language's source extension, so one
    // test method can run against another language's data file.
    myFileBasedChangeTestFixture.doTest(myCodeInsightFixture.getFullFileName(getTestName(false), '.' + language.getDefaultSourceExtension()));
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    myFileBasedChangeTestFixture = createTestFixture();
    myFileBasedChangeTestFixture.setUp();
    myFormattingFixture.keepBlankLinesBeforeRBrace(1000);
    myFormattingFixture.wrapBodyIntoBraces();
    // Reset to null in tearDown so the flag does not stay on the shared project.
    getProject().putUserData(CallableInsertUtils.ENABLED_PLACEHOLDERS_IN_TESTS, false);
  }

  @Override
  protected void tearDown() throws Exception {
    // Failures here are recorded as suppressed so that super.tearDown still runs.
    try {
      myFileBasedChangeTestFixture.tearDown();
      getProject().putUserData(CallableInsertUtils.ENABLED_PLACEHOLDERS_IN_TESTS, null);
    }
    catch (Throwable e) {
      addSuppressedException(e);
    }
    finally {
      super.tearDown();
    }
  }

  @Override
  protected void setUpFixtures() throws Exception {
    super.setUpFixtures();
    myFormattingFixture = new CidrFormattingFixture(myCodeInsightFixture);
  }

  @Override
  public String getLangTestDataPath() {
    return new File(super.getLangTestDataPath(), "completion/result/").getPath();
  }

  protected CidrFileBasedChangeTestFixture createTestFixture() {
    // setUp calls this once and then sets up the returned fixture; subclasses can override it to
    // supply another change-test fixture.
    return new CidrFileBasedCompletionTestFixture(myCodeInsightFixture, getProject(), "//");
  }
}
