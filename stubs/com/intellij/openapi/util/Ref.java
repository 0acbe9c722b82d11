// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.util;

public class Ref<T> {
  private T myValue;

  public static <T> Ref<T> create(T value) {
    Ref<T> ref = new Ref<>();
    ref.set(value);
    return ref;
  }

  public T get() {
    return myValue;
  }

  public void set(T value) {
    myValue = value;
  }

  public boolean isNull() {
    return myValue == null;
  }
}
