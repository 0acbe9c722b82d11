// Stand-in for the host IDE's class; holds only the members this project calls.
// A node of the stand-in's trees: a range of its file's text, with a parent and children.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

public abstract class PsiElementBase extends ElementBase {
  private final PsiFile myFile;
  private final PsiElement myParent;
  private final TextRange myRange;
  private final String myText;
  private final List<PsiElement> myChildren = new ArrayList<>();

  protected PsiElementBase(PsiFile file, PsiElement parent, TextRange range, String text) {
    myFile = file;
    myParent = parent;
    myRange = range;
    myText = text;
  }

  public void addChild(PsiElement child) {
    myChildren.add(child);
  }

  @Override
  public Project getProject() {
    return myFile.getProject();
  }

  @Override
  public PsiFile getContainingFile() {
    return myFile;
  }

  @Override
  public PsiElement getParent() {
    return myParent;
  }

  @Override
  public PsiElement[] getChildren() {
    return myChildren.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public TextRange getTextRange() {
    return myRange;
  }

  @Override
  public int getTextOffset() {
    return myRange.getStartOffset();
  }

  @Override
  public String getText() {
    return myText;
  }

  @Override
  public PsiElement copy() {
    // Copying an element always throws UnsupportedOperationException in this stub, unlike the
    // host's PsiElementBase, whose copy gives back a copy of the element.
    throw new UnsupportedOperationException("The stand-in copies whole files only");
  }

  @Override
  public boolean isValid() {
    return myFile.isValid();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + myRange + ": " + myText;
  }
}
