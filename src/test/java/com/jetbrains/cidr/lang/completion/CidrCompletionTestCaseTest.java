package com.jetbrains.cidr.lang.completion;

public class CidrCompletionTestCaseTest extends CidrCompletionTestCase {
  public CidrCompletionTestCaseTest() {
    super("projects/hello/project.yaml");
  }

  public void testExpectCompletion() {
    configureByTextOCpp("int count;\nint counter;\nint x = cou<caret>;");
    expectCompletion("cou", "count", "counter");
  }

  public void testSingleVariantIsInserted() {
    expectSingleVariant("int counter;\nint x = $$;", "cou", "counter", true);
  }
}
