// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.lang.annotation;

import com.intellij.openapi.util.TextRange;

public interface AnnotationHolder {
  /**
   * Unlike the host, where this gives a builder that adds nothing until create() is called, here
   * the call alone adds the annotation.
   */
  void newAnnotation(HighlightSeverity severity, TextRange range, String message);
}
