// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.progress.util;

public interface ProgressIndicatorWithDelayedPresentation {
  void setDelayInMillis(int delayInMillis);
}
