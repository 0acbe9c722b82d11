// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.PsiElementBase;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCReferenceExpression;
import com.jetbrains.cidr.lang.psi.visitors.OCRecursiveVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** An identifier: a reference to the first occurrence of its name in the project's files (else in its own file). */
public class OCReferenceExpressionImpl extends PsiElementBase implements OCReferenceExpression, OCReferenceElement, PsiReference, PsiNamedElement {
  public OCReferenceExpressionImpl(PsiFile file, TextRange range, String name) {
    super(file, file, range, name);
  }

  @Override
  public String getName() {
    return getText();
  }

  @Override
  public PsiReference getReference() {
    return this;
  }

  @Override
  public PsiElement getElement() {
    return this;
  }

  @Override
  public PsiElement resolve() {
    // Matches text alone, so a shadowed name resolves to its first occurrence, perhaps this very
    // element; CLion's resolve follows scopes.
    return occurrences(getContainingFile(), getName()).findFirst().orElse(null);
  }

  /** The identifiers with the name in the project's files, in path order, then in the given file if it is none of them. */
  public static Stream<OCReferenceExpressionImpl> occurrences(PsiFile file, String name) {
    List<PsiFile> files = new ArrayList<>(OCFileImpl.projectFiles(file.getProject()));
    if (!files.contains(file)) files.add(file);
    return files.stream().flatMap(each -> Stream.of(each.getChildren()))
      .filter(each -> each instanceof OCReferenceExpressionImpl ref && ref.getName().equals(name))
      .map(OCReferenceExpressionImpl.class::cast);
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    if (visitor instanceof OCRecursiveVisitor ocVisitor) ocVisitor.visitOCElement(this);
    else visitor.visitElement(this);
  }
}
