// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.util;

public class Ref<T> {
  private T myValue;

  public T get() {
    return myValue;
  }

  public void set(T value) {
    myValue = value;
  }
}
