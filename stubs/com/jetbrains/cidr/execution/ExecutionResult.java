// Stand-in for the host IDE's class; holds only the members this project calls.
// The result of a debugger command, to be waited for.
package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ExecutionResult<T> {
  private final CompletableFuture<T> myFuture;

  private ExecutionResult(CompletableFuture<T> future) {
    myFuture = future;
  }

  public static <T> ExecutionResult<T> fromCompletableFuture(CompletableFuture<T> future) {
    return new ExecutionResult<>(future);
  }

  /**
   * Waits for the result; a failure is thrown as an ExecutionException caused by it, a cancellation as the
   * CancellationException.
   */
  public T get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
    try {
      return myFuture.get(timeout, unit);
    }
    catch (java.util.concurrent.ExecutionException e) {
      throw new ExecutionException(e.getCause().getMessage(), e.getCause());
    }
  }
}
