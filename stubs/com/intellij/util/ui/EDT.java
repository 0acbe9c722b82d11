// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util.ui;

import java.awt.EventQueue;

public final class EDT {
  public static boolean isCurrentThreadEdt() {
    return EventQueue.isDispatchThread();
  }
}
