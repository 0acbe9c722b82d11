// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class CommonProcessors {
  public static <T> Processor<T> alwaysTrue() {
    return t -> true;
  }

  /** Collects every value it is given; may be fed from several threads. */
  public static class CollectProcessor<T> implements Processor<T> {
    private final List<T> myResults = Collections.synchronizedList(new ArrayList<>());

    @Override
    public boolean process(T t) {
      myResults.add(t);
      return true;
    }

    public Collection<T> getResults() {
      return myResults;
    }
  }
}
