// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.TextRange;

public interface Document {
  String getText();

  default String getText(TextRange range) {
    return range.substring(getText());
  }

  int getTextLength();

  int getLineCount();

  int getLineNumber(int offset);

  int getLineStartOffset(int line);

  int getLineEndOffset(int line);

  void setText(CharSequence text);

  void insertString(int offset, CharSequence text);

  void deleteString(int startOffset, int endOffset);

  long getModificationStamp();
}
