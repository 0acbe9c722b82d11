// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.util;

public class TextRange implements Segment {
  private final int myStartOffset;
  private final int myEndOffset;

  public TextRange(int startOffset, int endOffset) {
    // Always throws, even when assertions are off, and lets negative offsets through, whereas the
    // IDE checks ranges with an assert that also rejects negative offsets.
    if (startOffset > endOffset) throw new IllegalArgumentException("Invalid range [" + startOffset + "," + endOffset + ")");
    myStartOffset = startOffset;
    myEndOffset = endOffset;
  }

  public static TextRange create(int startOffset, int endOffset) {
    return new TextRange(startOffset, endOffset);
  }

  @Override
  public int getStartOffset() {
    return myStartOffset;
  }

  @Override
  public int getEndOffset() {
    return myEndOffset;
  }

  public String substring(String text) {
    return text.substring(myStartOffset, myEndOffset);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TextRange range && range.myStartOffset == myStartOffset && range.myEndOffset == myEndOffset;
  }

  @Override
  public int hashCode() {
    return 31 * myStartOffset + myEndOffset;
  }

  @Override
  public String toString() {
    return "(" + myStartOffset + "," + myEndOffset + ")";
  }
}
