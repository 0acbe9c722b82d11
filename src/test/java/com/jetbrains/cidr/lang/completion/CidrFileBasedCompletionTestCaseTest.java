/*
 * Runs file-based completion checks on cpp files under completion/inline in the hello project. The
 * inline-assertion test must pass, while testWrongList must fail with a comparison whose expected
 * value is counter.
 */
package com.jetbrains.cidr.lang.completion;

import junit.framework.ComparisonFailure;

import static org.junit.Assert.assertThrows;

public class CidrFileBasedCompletionTestCaseTest extends CidrFileBasedCompletionTestCase {
  public CidrFileBasedCompletionTestCaseTest() {
    super("projects/hello/project.yaml", "completion/inline", "cpp");
  }

  public void testInlineAssertions() throws Exception {
    checkCompletions();
  }

  public void testWrongList() {
    assertEquals("counter", assertThrows(ComparisonFailure.class, this::checkCompletions).getExpected());
  }
}
