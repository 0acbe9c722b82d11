// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.execution.filters;

import java.util.List;

/** Finds the hyperlinks in a line of console text; the line ends at entireLength, an offset in the whole text. */
public interface Filter {
  Result applyFilter(String line, int entireLength);

  class ResultItem {
    private final int myHighlightStartOffset;
    private final int myHighlightEndOffset;
    private final HyperlinkInfo myHyperlinkInfo;

    public ResultItem(int highlightStartOffset, int highlightEndOffset, HyperlinkInfo hyperlinkInfo) {
      myHighlightStartOffset = highlightStartOffset;
      myHighlightEndOffset = highlightEndOffset;
      myHyperlinkInfo = hyperlinkInfo;
    }

    public int getHighlightStartOffset() {
      return myHighlightStartOffset;
    }

    public int getHighlightEndOffset() {
      return myHighlightEndOffset;
    }

    public HyperlinkInfo getHyperlinkInfo() {
      return myHyperlinkInfo;
    }
  }

  class Result {
    private final List<ResultItem> myResultItems;

    public Result(List<ResultItem> resultItems) {
      myResultItems = resultItems;
    }

    public List<ResultItem> getResultItems() {
      return myResultItems;
    }
  }
}
