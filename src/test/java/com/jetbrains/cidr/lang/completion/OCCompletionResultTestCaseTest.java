/*
 * Runs C++ completion-result tests from the basic data of the hello project. testEnterInsertsItem
 * must pass, and testDuplicateAssertion must fail with the message duplicate test.
 */
package com.jetbrains.cidr.lang.completion;

import com.jetbrains.cidr.lang.CLanguageKind;

import static org.junit.Assert.assertThrows;

public class OCCompletionResultTestCaseTest extends OCCompletionResultTestCase {
  public OCCompletionResultTestCaseTest() {
    super("projects/hello/project.yaml", CLanguageKind.CPP, "basic");
  }

  public void testEnterInsertsItem() throws Exception {
    doTest();
  }

  public void testDuplicateAssertion() {
    assertEquals("duplicate test", assertThrows(AssertionError.class, this::doTest).getMessage());
  }
}
