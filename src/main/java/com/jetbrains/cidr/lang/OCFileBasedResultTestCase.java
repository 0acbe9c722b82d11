/*
 * Base for tests whose expected behaviour is written inside the test file itself. Each subclass
 * supplies the fixture, which is set up after the base setup and run on the file named after the
 * test plus a language or CMake extension. Teardown records any fixture failure as suppressed so
 * the base teardown still runs.
 */
package com.jetbrains.cidr.lang;

import com.jetbrains.cidr.lang.fixtures.OCCodeInsightTestCase;

import org.jetbrains.annotations.NotNull;

public abstract class OCFileBasedResultTestCase extends OCCodeInsightTestCase {
  protected final OCLanguageKind myDefaultLanguageKind;

  protected CidrFileBasedChangeTestFixture myFileBasedChangeTestFixture;

  public OCFileBasedResultTestCase(@NotNull String projectRelativePath, @NotNull String path, @NotNull OCLanguageKind defaultLanguageKind) {
    super(projectRelativePath, path, defaultLanguageKind.getDefaultSourceExtension());
    myDefaultLanguageKind = defaultLanguageKind;
  }

  protected final void doTest() throws Exception {
    doTest(myDefaultLanguageKind);
  }

  /**
   * The file name is the test name with the language kind's default source extension, for example
   * ".cpp".
   */
  protected void doTest(OCLanguageKind languageKind) throws Exception {
    myFileBasedChangeTestFixture.doTest(myCodeInsightFixture.getFullFileName(getTestName(false),
                                                                             "." + languageKind.getDefaultSourceExtension()));
  }

  protected void doTestCMake() throws Exception {
    myFileBasedChangeTestFixture.doTest(myCodeInsightFixture.getFullFileName(getTestName(false), ".cmake"));
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    myFileBasedChangeTestFixture = createTestFixture();
    // The fixture is created only after super.setUp, since it needs the code insight fixture and
    // project that setup provides.
    myFileBasedChangeTestFixture.setUp();
  }

  protected abstract CidrFileBasedChangeTestFixture createTestFixture();

  @Override
  protected void tearDown() throws Exception {
    try {
      myFileBasedChangeTestFixture.tearDown();
    }
    catch (Throwable e) {
      addSuppressedException(e);
    }
    finally {
      super.tearDown();
    }
  }
}
