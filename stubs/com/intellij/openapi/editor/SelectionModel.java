// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.editor;

public class SelectionModel {
  private final CaretModel myCaretModel;
  private int myStart = -1;
  private int myEnd = -1;

  SelectionModel(CaretModel caretModel) {
    myCaretModel = caretModel;
  }

  public boolean hasSelection() {
    return myStart >= 0 && myStart < myEnd;
  }

  /** The start of the selection; the caret offset when nothing is selected. */
  public int getSelectionStart() {
    return hasSelection() ? myStart : myCaretModel.getOffset();
  }

  public int getSelectionEnd() {
    return hasSelection() ? myEnd : myCaretModel.getOffset();
  }

  public void setSelection(int startOffset, int endOffset) {
    myStart = startOffset;
    myEnd = endOffset;
  }

  public void removeSelection() {
    myStart = myEnd = -1;
  }
}
