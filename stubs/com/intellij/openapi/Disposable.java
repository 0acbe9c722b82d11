// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
