// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.testFramework;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.ThrowableRunnable;

public final class EdtTestUtil {
  public static <T extends Throwable> void runInEdtAndWait(ThrowableRunnable<T> runnable) throws T {
    ApplicationManager.getApplication().invokeAndWait(() -> {
      try {
        runnable.run();
      }
      catch (Throwable t) {
        ExceptionUtil.rethrow(t);
      }
    });
  }
}
