// Stand-in for the host IDE's test class; holds only the members this project calls.
// Flags that change the host's behaviour in tests; the stand-in host reads none of them, so setting one changes nothing.
package com.intellij.testFramework;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Key;

public final class TestModeFlags {
  public static <T> void set(Key<T> flag, T value, Disposable parentDisposable) {
  }
}
