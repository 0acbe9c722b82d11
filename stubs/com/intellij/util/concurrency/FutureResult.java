// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util.concurrency;

import java.util.concurrent.CompletableFuture;

public class FutureResult<T> extends CompletableFuture<T> {
  public void set(T result) {
    complete(result);
  }
}
