// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util;

@FunctionalInterface
public interface ThrowableConvertor<T, R, E extends Throwable> {
  R convert(T t) throws E;
}
