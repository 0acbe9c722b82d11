// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.editor;

/** A place in a document: its line and column, counted from 0. */
public class LogicalPosition {
  public final int line;
  public final int column;

  public LogicalPosition(int line, int column) {
    this.line = line;
    this.column = column;
  }
}
