// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;

public interface StatusBarWidget extends Disposable {
  @Override
  default void dispose() {
  }
}
