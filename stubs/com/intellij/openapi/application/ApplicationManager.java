// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.application;

public final class ApplicationManager {
  private static final Application ourApplication = new Application();

  public static Application getApplication() {
    return ourApplication;
  }
}
