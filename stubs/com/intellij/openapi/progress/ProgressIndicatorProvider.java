// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.progress;

public final class ProgressIndicatorProvider {
  /** The indicator of the process running on this thread, or null. */
  public static ProgressIndicator getGlobalProgressIndicator() {
    return ProgressManager.CURRENT.get();
  }
}
