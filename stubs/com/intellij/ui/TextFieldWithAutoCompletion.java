// Stand-in for the host IDE's class; holds only the members this project calls.
// A text field that holds its text in a document; the stand-in shows no completion popup.
package com.intellij.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;

import javax.swing.JComponent;

public class TextFieldWithAutoCompletion extends JComponent {
  private final Document myDocument = new DocumentImpl("");

  public Document getDocument() {
    return myDocument;
  }

  public String getText() {
    return myDocument.getText();
  }

  public void setText(String text) {
    myDocument.setText(text);
  }
}
