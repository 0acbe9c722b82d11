// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util;

/** A function; it is a java.util.function.Function too, so that the stand-ins' utilities take it. */
@FunctionalInterface
public interface Function<Param, Result> extends java.util.function.Function<Param, Result> {
  Result fun(Param param);

  @Override
  default Result apply(Param param) {
    return fun(param);
  }
}
