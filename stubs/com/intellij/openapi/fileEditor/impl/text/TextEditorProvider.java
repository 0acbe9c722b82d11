// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in's editors hold nothing to release, so disposing one does nothing.
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;

public class TextEditorProvider {
  private static final TextEditorProvider INSTANCE = new TextEditorProvider();

  public static TextEditorProvider getInstance() {
    return INSTANCE;
  }

  public TextEditor getTextEditor(Editor editor) {
    return () -> editor;
  }

  public void disposeEditor(FileEditor editor) {
  }
}
