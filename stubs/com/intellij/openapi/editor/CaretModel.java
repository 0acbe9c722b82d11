// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.editor;

public class CaretModel {
  private final Document myDocument;
  private int myOffset;

  CaretModel(Document document) {
    myDocument = document;
  }

  public int getOffset() {
    return Math.min(myOffset, myDocument.getTextLength());
  }

  public void moveToOffset(int offset) {
    myOffset = Math.max(0, Math.min(offset, myDocument.getTextLength()));
  }

  /** Moves to the line and column, or to the end of the line where it is shorter. */
  public void moveToLogicalPosition(LogicalPosition position) {
    int line = Math.min(position.line, myDocument.getLineCount() - 1);
    moveToOffset(Math.min(myDocument.getLineStartOffset(line) + position.column, myDocument.getLineEndOffset(line)));
  }
}
