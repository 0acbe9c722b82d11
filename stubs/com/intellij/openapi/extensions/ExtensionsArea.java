// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.extensions;

public final class ExtensionsArea {
  public <T> ExtensionPoint<T> getExtensionPoint(ExtensionPointName<T> name) {
    return name.getPoint();
  }
}
