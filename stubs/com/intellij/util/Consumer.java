// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util;

@FunctionalInterface
public interface Consumer<T> {
  void consume(T t);
}
