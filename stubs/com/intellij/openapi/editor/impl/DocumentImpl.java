// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;

public class DocumentImpl implements Document {
  private String myText;
  private long myModificationStamp;

  public DocumentImpl(CharSequence text) {
    myText = text.toString();
  }

  @Override
  public synchronized String getText() {
    return myText;
  }

  @Override
  public int getTextLength() {
    return getText().length();
  }

  @Override
  public int getLineCount() {
    String text = getText();
    return (int)text.chars().filter(c -> c == '\n').count() + 1;
  }

  /**
   * An offset past the end gives the last line; the host throws.
   */
  @Override
  public int getLineNumber(int offset) {
    String text = getText();
    int line = 0;
    for (int i = 0; i < offset && i < text.length(); i++) {
      if (text.charAt(i) == '\n') line++;
    }
    return line;
  }

  @Override
  public int getLineStartOffset(int line) {
    String text = getText();
    int offset = 0;
    for (int i = 0; i < line; i++) {
      offset = text.indexOf('\n', offset) + 1;
      if (offset == 0) throw new IndexOutOfBoundsException("No line " + line);
    }
    return offset;
  }

  @Override
  public int getLineEndOffset(int line) {
    String text = getText();
    int end = text.indexOf('\n', getLineStartOffset(line));
    return end < 0 ? text.length() : end;
  }

  /**
   * Needs no write action and fires no events, unlike the host; the stamp just counts changes
   * here.
   */
  @Override
  public synchronized void setText(CharSequence text) {
    myText = text.toString();
    myModificationStamp++;
  }

  @Override
  public synchronized void insertString(int offset, CharSequence text) {
    setText(myText.substring(0, offset) + text + myText.substring(offset));
  }

  @Override
  public synchronized void deleteString(int startOffset, int endOffset) {
    setText(myText.substring(0, startOffset) + myText.substring(endOffset));
  }

  @Override
  public synchronized long getModificationStamp() {
    return myModificationStamp;
  }
}
