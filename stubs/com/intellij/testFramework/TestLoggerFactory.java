// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.testFramework;

import com.intellij.openapi.diagnostic.Logger;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class TestLoggerFactory implements Logger.Factory {
  @Override
  public Logger getLoggerInstance(String category) {
    return new Logger(category) { };
  }

  /** Prints the records of a java.util.logging logger to standard output. */
  public static class LogToStdoutJulHandler extends Handler {
    @Override
    public void publish(LogRecord record) {
      System.out.println(record.getLevel() + " " + record.getLoggerName() + ": " + record.getMessage());
    }

    @Override
    public void flush() {
      System.out.flush();
    }

    @Override
    public void close() {
    }
  }
}
