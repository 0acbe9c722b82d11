// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util.ui;

import com.intellij.openapi.application.ApplicationManager;

public final class UIUtil {
  public static void invokeAndWaitIfNeeded(Runnable runnable) {
    ApplicationManager.getApplication().invokeAndWait(runnable);
  }
}
