// Stand-in for the host IDE's class; holds only the members this project calls.
// Nothing registers extensions with the stand-in, so every extension point is empty.
package com.intellij.openapi.extensions;

import java.util.List;

public final class ExtensionPointName<T> {
  private final String myName;

  public ExtensionPointName(String name) {
    myName = name;
  }

  public List<T> getExtensions() {
    return List.of();
  }

  @Override
  public String toString() {
    return myName;
  }
}
