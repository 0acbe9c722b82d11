/*
 * Tests the documentation fixture that is built from a provider of documentation targets, using
 * two plain PSI files as the element and the original. The provider in the first test returns one
 * Target for each argument, and each Target documents an element by its own text. The assertions
 * show that the fixture takes both the full doc and the quick-doc hint from the first target, the
 * one for the element. An empty target list gives null for both.
 */
package com.jetbrains.cidr.lang.documentation;

import com.intellij.model.Pointer;
import com.intellij.platform.backend.documentation.DocumentationResult;
import com.intellij.platform.backend.documentation.DocumentationTarget;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.PsiFileImpl;
import junit.framework.TestCase;

import java.util.List;

public class CidrDocumentationTargetFixtureTest extends TestCase {
  private final PsiElement myElement = new PsiFileImpl(null, "answer.cpp", "int answer = 42;");
  private final PsiElement myOriginal = new PsiFileImpl(null, "main.cpp", "return answer;");

  /** Documents an element with its text. */
  private record Target(PsiElement element) implements DocumentationTarget {
    @Override
    public Pointer<Target> createPointer() {
      return () -> this;
    }

    @Override
    public String computeDocumentationHint() {
      return element.getText();
    }

    @Override
    public DocumentationResult computeDocumentation() {
      return DocumentationResult.documentation("<code>" + element.getText() + "</code>");
    }
  }

  public void testFirstTargetGivesDocAndHint() {
    CidrDocumentationFixture fixture =
      new CidrDocumentationTargetFixture((element, original) -> List.of(new Target(element), new Target(original)));
    // Both targets are offered, yet only the text of answer.cpp appears, not that of main.cpp, so
    // the first target alone decides; the doc keeps the code tags and the hint does not.
    assertEquals("<code>int answer = 42;</code>", fixture.getDoc(myElement, myOriginal));
    assertEquals("int answer = 42;", fixture.getQuickDoc(myElement, myOriginal));
  }

  public void testNoTargetGivesNoDoc() {
    CidrDocumentationFixture fixture = new CidrDocumentationTargetFixture((element, original) -> List.of());
    assertNull(fixture.getDoc(myElement, myOriginal));
    assertNull(fixture.getQuickDoc(myElement, myOriginal));
  }
}
