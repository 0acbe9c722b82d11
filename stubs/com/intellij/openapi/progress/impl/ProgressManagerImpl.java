// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.progress.impl;

public class ProgressManagerImpl extends CoreProgressManager {
  /** The stand-in's checkCanceled always asks the thread's indicator, so the action just runs. */
  public static void __testWhileAlwaysCheckingCanceled(Runnable action) {
    action.run();
  }
}
