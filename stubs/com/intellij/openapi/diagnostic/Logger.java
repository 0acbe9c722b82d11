// Stand-in for the host IDE's class; holds only the members this project calls.
// Messages go to standard error; an error, as in the host's tests, fails the caller with an AssertionError, unless
// the current LoggedErrorProcessor says otherwise.
package com.intellij.openapi.diagnostic;

import com.intellij.testFramework.LoggedErrorProcessor;

public class Logger {
  private final String myCategory;

  protected Logger(String category) {
    myCategory = category;
  }

  public interface Factory {
    Logger getLoggerInstance(String category);
  }

  private static volatile Factory ourFactory = Logger::new;

  public static void setFactory(Class<? extends Factory> factory) {
    try {
      ourFactory = factory.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public static Logger getInstance(String category) {
    return ourFactory.getLoggerInstance(category);
  }

  public static Logger getInstance(Class<?> cl) {
    return getInstance("#" + cl.getName());
  }

  public void info(String message) {
    System.err.println("INFO " + myCategory + ": " + message);
  }

  public void warn(String message) {
    System.err.println("WARN " + myCategory + ": " + message);
  }

  public void warn(String message, Throwable t) {
    warn(message);
    t.printStackTrace();
  }

  /** Debug messages are not shown, as the host does not show them by default. */
  public void debug(String message) {
  }

  public void error(String message, Throwable t) {
    if (!LoggedErrorProcessor.getInstance().processError(myCategory, message, new String[0], t).contains(LoggedErrorProcessor.Action.RETHROW)) return;
    throw new AssertionError(myCategory + ": " + message, t);
  }

  public void error(String message) {
    error(message, null);
  }

  public void error(Throwable t) {
    error(String.valueOf(t.getMessage()), t);
  }

  /** Logs an error unless the condition holds, and answers the condition. */
  public boolean assertTrue(boolean value, String message) {
    if (!value) error("Assertion failed: " + message);
    return value;
  }
}
