// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.model;

/** Gets an object back later, or null when it is gone. */
@FunctionalInterface
public interface Pointer<T> {
  T dereference();
}
