// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.lang.annotation;

import com.intellij.openapi.util.TextRange;

public final class Annotation {
  private final TextRange myRange;
  private final HighlightSeverity mySeverity;
  private final String myMessage;

  public Annotation(TextRange range, HighlightSeverity severity, String message) {
    myRange = range;
    mySeverity = severity;
    myMessage = message;
  }

  public int getStartOffset() {
    return myRange.getStartOffset();
  }

  public int getEndOffset() {
    return myRange.getEndOffset();
  }

  public HighlightSeverity getSeverity() {
    return mySeverity;
  }

  public String getMessage() {
    return myMessage;
  }
}
