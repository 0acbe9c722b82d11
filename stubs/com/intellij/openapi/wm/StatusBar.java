// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in runs headless and shows nothing: a widget added to the bar lives until its parent is disposed.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

public class StatusBar {
  public void addWidget(StatusBarWidget widget, String anchor, Disposable parentDisposable) {
    Disposer.register(parentDisposable, widget);
  }
}
