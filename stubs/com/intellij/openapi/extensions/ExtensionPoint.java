// Stand-in for the host IDE's class; holds only the members this project calls.
// The extensions registered at run time, each until its disposable is disposed.
package com.intellij.openapi.extensions;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExtensionPoint<T> {
  private final List<T> myExtensions = new CopyOnWriteArrayList<>();

  public void registerExtension(T extension, Disposable parentDisposable) {
    myExtensions.add(extension);
    Disposer.register(parentDisposable, () -> myExtensions.remove(extension));
  }

  /** The array's type is the one the caller's T stands for (the compiler makes the empty vararg array). */
  @SafeVarargs
  public final T[] getExtensions(T... typed) {
    return myExtensions.toArray(typed);
  }

  List<T> getExtensionList() {
    return List.copyOf(myExtensions);
  }
}
