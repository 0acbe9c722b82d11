// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.extensions;

public final class Extensions {
  private static final ExtensionsArea ROOT_AREA = new ExtensionsArea();

  public static ExtensionsArea getRootArea() {
    return ROOT_AREA;
  }
}
