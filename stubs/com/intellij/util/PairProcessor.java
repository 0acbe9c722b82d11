// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util;

@FunctionalInterface
public interface PairProcessor<S, T> {
  boolean process(S s, T t);

  static <S, T> PairProcessor<S, T> alwaysTrue() {
    return (s, t) -> true;
  }
}
