/*
 * Tests reference checking on the resolve project, where the call to add in main.cpp must resolve
 * to exactly the texts given: its declaration and its definition.
 */
package com.jetbrains.cidr.lang.resolving;

import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.symbols.OCSymbolReference;

import static org.junit.Assert.assertThrows;

public class OCSymbolReferenceResolveTestCaseTest extends OCSymbolReferenceResolveTestCase {
  private static final String DECLARATION = "int add(int a, int b);";
  private static final String DEFINITION = "int add(int a, int b) {\n  return a + b;\n}";

  public OCSymbolReferenceResolveTestCaseTest() {
    super("projects/resolve/project.yaml");
  }

  public void testCallResolvesToDeclarationAndDefinition() {
    checkReferences(myCodeInsightFixture.getOCFile("main.cpp"), new OCSymbolReference("add"), DECLARATION, DEFINITION);
  }

  public void testFoundTextNotExpectedFails() {
    PsiFile file = myCodeInsightFixture.getOCFile("main.cpp");
    AssertionError e = assertThrows(AssertionError.class, () -> checkReferences(file, new OCSymbolReference("add"), DECLARATION));
    // Example: when only DECLARATION is expected, the Actual part lists both found texts, each
    // quoted and followed by a comma and a space, trailing one included.
    assertEquals("Expected: '" + DECLARATION + "', \n Actual: '" + DECLARATION + "', '" + DEFINITION + "', ", e.getMessage());
  }
}
