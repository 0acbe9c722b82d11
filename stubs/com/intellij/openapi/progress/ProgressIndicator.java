// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  void cancel();

  boolean isCanceled();

  default void start() {
  }

  default void stop() {
  }

  default boolean isRunning() {
    return false;
  }

  default void setText(String text) {
  }

  default void setFraction(double fraction) {
  }
}
