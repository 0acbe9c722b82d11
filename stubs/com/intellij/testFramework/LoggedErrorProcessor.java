// Stand-in for the host IDE's class; holds only the members this project calls.
// Decides what becomes of an error that is logged, on any thread: by default it fails the caller (RETHROW); a
// processor installed with executeWith decides instead while its code runs.
package com.intellij.testFramework;

import com.intellij.util.ThrowableRunnable;

import java.util.EnumSet;
import java.util.Set;

public class LoggedErrorProcessor {
  private static final LoggedErrorProcessor DEFAULT = new LoggedErrorProcessor();
  private static volatile LoggedErrorProcessor ourInstance = DEFAULT;

  public enum Action {
    RETHROW;

    public static final Set<Action> NONE = EnumSet.noneOf(Action.class);
  }

  public static LoggedErrorProcessor getInstance() {
    return ourInstance;
  }

  /** Runs the code with the processor deciding on the errors logged meanwhile. */
  public static <E extends Throwable> void executeWith(LoggedErrorProcessor processor, ThrowableRunnable<E> runnable) throws E {
    LoggedErrorProcessor previous = ourInstance;
    ourInstance = processor;
    try {
      runnable.run();
    }
    finally {
      ourInstance = previous;
    }
  }

  public Set<Action> processError(String category, String message, String[] details, Throwable t) {
    // The IDE's default also logs and prints the error; this one only rethrows.
    return EnumSet.of(Action.RETHROW);
  }
}
