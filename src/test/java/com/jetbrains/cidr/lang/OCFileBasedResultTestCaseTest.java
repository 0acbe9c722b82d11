package com.jetbrains.cidr.lang;

import com.intellij.testFramework.fixtures.CodeInsightTestFixture;
import junit.framework.ComparisonFailure;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertThrows;

public class OCFileBasedResultTestCaseTest extends OCFileBasedResultTestCase {
  public OCFileBasedResultTestCaseTest() {
    super("projects/hello/project.yaml", "change", CLanguageKind.CPP);
  }

  /** Each assertion line holds the text to type at the caret. */
  @Override
  protected CidrFileBasedChangeTestFixture createTestFixture() {
    // readAssertionData returns the text unchanged, so each assertion's whole text is what gets
    // typed.
    return new CidrFileBasedChangeTestFixture<String>(myCodeInsightFixture, getProject(), "//") {
      @Override
      protected void performInWriteAction(CodeInsightTestFixture fixture, String data, String errorPrefix) {
        fixture.type(data);
      }

      @Override
      protected String readAssertionData(String assertionContents) {
        return assertionContents;
      }
    };
  }

  public void testTwoVariants() {
    PrintStream err = System.err;
    ByteArrayOutputStream report = new ByteArrayOutputStream();
    // Standard error is captured to read the report and restored in finally, even if assertThrows
    // fails.
    System.setErr(new PrintStream(report, true));
    try {
      ComparisonFailure e = assertThrows(ComparisonFailure.class, this::doTest);
      assertEquals("int main() {\n  int x = 8;\n}\n", e.getExpected());
    }
    finally {
      System.setErr(err);
    }
    // Checked after restoring standard error; the captured text is the message if the check fails.
    assertTrue(report.toString(), report.toString().contains("Completion at line 7: '7'"));
  }
}
