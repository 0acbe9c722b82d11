// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.platform.backend.documentation;

import com.intellij.model.Pointer;

/** What documentation is shown for: the test's own implementation computes it. */
public interface DocumentationTarget {
  Pointer<? extends DocumentationTarget> createPointer();

  /** The short hint; none unless the target gives one. */
  default String computeDocumentationHint() {
    return null;
  }

  /** The full documentation; none unless the target gives it. */
  default DocumentationResult computeDocumentation() {
    return null;
  }
}
