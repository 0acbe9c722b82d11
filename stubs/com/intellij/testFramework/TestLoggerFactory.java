// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.testFramework;

import com.intellij.openapi.diagnostic.Logger;

public class TestLoggerFactory implements Logger.Factory {
  @Override
  public Logger getLoggerInstance(String category) {
    return new Logger(category) { };
  }
}
