// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.testFramework;

import com.intellij.openapi.application.ApplicationManager;

public final class TestApplicationManager {
  private static final TestApplicationManager INSTANCE = new TestApplicationManager();

  public static TestApplicationManager getInstance() {
    return INSTANCE;
  }

  /** The stand-in application holds no state of its own to release; open projects are closed by their fixtures. */
  public void dispose() {
  }
}
