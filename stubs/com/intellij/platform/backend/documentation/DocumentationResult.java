// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.platform.backend.documentation;

import com.intellij.platform.backend.documentation.impl.DocumentationResultData;

public interface DocumentationResult {
  static DocumentationResult documentation(String html) {
    return new DocumentationResultData(html);
  }
}
