// Stand-in for the host IDE's class; holds only the members this project calls.
// A file's tree is built from its text, anew whenever the text changes (the file's document when it has
// one, else the text it was made with); a file of no known language has no elements.
package com.intellij.psi.impl.source;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.ElementBase;

import java.util.List;

public class PsiFileImpl extends ElementBase implements PsiFile {
  private final Project myProject;
  private final VirtualFile myFile;
  private final String myName;
  private final String myText;
  private String myParsedText;
  private List<PsiElement> myChildren = List.of();

  public PsiFileImpl(Project project, VirtualFile file) {
    this(project, file, file.getName(), null);
  }

  /** A file that lives in memory only, with the given text. */
  public PsiFileImpl(Project project, String name, String text) {
    this(project, null, name, text);
  }

  private PsiFileImpl(Project project, VirtualFile file, String name, String text) {
    myProject = project;
    myFile = file;
    myName = name;
    myText = text;
  }

  protected List<PsiElement> buildChildren(String text) {
    return List.of();
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return myFile;
  }

  @Override
  public FileViewProvider getViewProvider() {
    return new FileViewProvider(this);
  }

  @Override
  public Language getLanguage() {
    // Always Language.ANY; the IDE gives the file type's language.
    return Language.ANY;
  }

  @Override
  public String getText() {
    if (myFile == null) return myText;
    Document document = FileDocumentManager.getInstance().getDocument(myFile);
    // Without a document the text is empty; the IDE would read the file.
    return document == null ? "" : document.getText();
  }

  @Override
  public synchronized PsiElement[] getChildren() {
    String text = getText();
    if (!text.equals(myParsedText)) {
      myChildren = buildChildren(text);
      myParsedText = text;
    }
    return myChildren.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public PsiElement findElementAt(int offset) {
    PsiElement result = null;
    PsiElement[] children = getChildren();
    for (int i = 0; i < children.length; i++) {
      TextRange range = children[i].getTextRange();
      if (range.getStartOffset() <= offset && offset < range.getEndOffset()) {
        result = children[i];
        children = result.getChildren();
        i = -1;
      }
    }
    return result;
  }

  @Override
  public synchronized void clearCaches() {
    myParsedText = null;
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  @Override
  public PsiElement getParent() {
    return null;
  }

  @Override
  public TextRange getTextRange() {
    return new TextRange(0, getText().length());
  }

  @Override
  public int getTextOffset() {
    return 0;
  }

  /** A copy that lives in memory only. */
  @Override
  public PsiElement copy() {
    return new PsiFileImpl(myProject, myName, getText());
  }

  @Override
  public boolean isValid() {
    return myFile == null || myFile.isValid();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + myName;
  }
}
