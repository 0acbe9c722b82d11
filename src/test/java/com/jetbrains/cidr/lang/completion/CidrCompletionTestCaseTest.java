/*
 * Checks that completing cou in C++ text declaring counter, in the hello project, yields counter
 * as the single variant.
 */
package com.jetbrains.cidr.lang.completion;

public class CidrCompletionTestCaseTest extends CidrCompletionTestCase {
  public CidrCompletionTestCaseTest() {
    super("projects/hello/project.yaml");
  }

  public void testSingleVariantIsInserted() {
    expectSingleVariant("int counter;\nint x = $$;", "cou", "counter", true);
  }
}
