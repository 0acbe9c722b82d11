// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util;

@FunctionalInterface
public interface Function<Param, Result> {
  Result fun(Param param);

  /** A function from a type to itself; it is a java.util.function.Function too, whose apply is fun. */
  @FunctionalInterface
  interface Mono<T> extends Function<T, T>, java.util.function.Function<T, T> {
    @Override
    default T apply(T t) {
      return fun(t);
    }
  }
}
