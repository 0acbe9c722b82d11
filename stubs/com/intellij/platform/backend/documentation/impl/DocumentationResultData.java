// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.platform.backend.documentation.impl;

import com.intellij.platform.backend.documentation.DocumentationResult;

/** Computed documentation: its HTML. */
public class DocumentationResultData implements DocumentationResult {
  private final String myHtml;

  public DocumentationResultData(String html) {
    myHtml = html;
  }

  public String getHtml() {
    return myHtml;
  }
}
