// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.refactoring.safeDelete;

import com.intellij.openapi.extensions.ExtensionPointName;

public interface SafeDeleteProcessorDelegate {
  ExtensionPointName<SafeDeleteProcessorDelegate> EP_NAME = new ExtensionPointName<>("com.intellij.refactoring.safeDeleteProcessor");
}
