// Stand-in for the host IDE's class; holds only the members this project calls.
// Its extensions are those registered at run time through getPoint().
package com.intellij.openapi.extensions;

import java.util.List;

public final class ExtensionPointName<T> {
  private final String myName;
  private final ExtensionPoint<T> myPoint = new ExtensionPoint<>();

  public ExtensionPointName(String name) {
    myName = name;
  }

  public List<T> getExtensions() {
    return myPoint.getExtensionList();
  }

  public List<T> getExtensionList() {
    return myPoint.getExtensionList();
  }

  public ExtensionPoint<T> getPoint() {
    return myPoint;
  }

  @Override
  public String toString() {
    return myName;
  }
}
