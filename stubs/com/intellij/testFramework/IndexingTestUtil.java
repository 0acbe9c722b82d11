// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in keeps no indexes, so they are always ready.
package com.intellij.testFramework;

import com.intellij.openapi.project.Project;

public final class IndexingTestUtil {
  public static void waitUntilIndexesAreReady(Project project) {
  }
}
