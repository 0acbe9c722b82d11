// Stand-in for the host IDE's class; holds only the members this project calls.
// Its extensions are those registered at run time through getPoint(). findExtension also makes the extension of a
// class that none registered, once, as the host makes the extensions its plugins declare.
package com.intellij.openapi.extensions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ExtensionPointName<T> {
  private final String myName;
  private final ExtensionPoint<T> myPoint = new ExtensionPoint<>();
  private final Map<Class<?>, T> myDeclared = new HashMap<>();

  public ExtensionPointName(String name) {
    myName = name;
  }

  public List<T> getExtensions() {
    return myPoint.getExtensionList();
  }

  public List<T> getExtensionList() {
    return myPoint.getExtensionList();
  }

  public synchronized <V extends T> V findExtension(Class<V> instanceOf) {
    for (T each : getExtensionList()) {
      if (instanceOf.isInstance(each)) return instanceOf.cast(each);
    }
    // Unlike the host, an extension made here is not then listed by getExtensionList.
    return instanceOf.cast(myDeclared.computeIfAbsent(instanceOf, aClass -> {
      try {
        return instanceOf.getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException("Cannot make an extension of " + instanceOf, e);
      }
    }));
  }

  public ExtensionPoint<T> getPoint() {
    return myPoint;
  }

  @Override
  public String toString() {
    return myName;
  }
}
