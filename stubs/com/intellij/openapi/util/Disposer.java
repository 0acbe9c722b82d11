// Stand-in for the host IDE's class; holds only the members this project calls.
// A tree of disposables: disposing a parent disposes its children first, the last registered first.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class Disposer {
  private static final Map<Disposable, List<Disposable>> ourChildren = new IdentityHashMap<>();
  private static final Map<Disposable, Disposable> ourParents = new IdentityHashMap<>();

  /**
   * May give one shared object on every call; the IDE gives a new one each time.
   */
  public static Disposable newDisposable() {
    return () -> { };
  }

  public static synchronized void register(Disposable parent, Disposable child) {
    Disposable oldParent = ourParents.put(child, parent);
    if (oldParent != null) ourChildren.get(oldParent).remove(child);
    ourChildren.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
  }

  public static void dispose(Disposable disposable) {
    List<Disposable> children;
    synchronized (Disposer.class) {
      children = ourChildren.remove(disposable);
      Disposable parent = ourParents.remove(disposable);
      if (parent != null && ourChildren.containsKey(parent)) ourChildren.get(parent).remove(disposable);
    }
    if (children != null) {
      for (int i = children.size() - 1; i >= 0; i--) {
        synchronized (Disposer.class) {
          ourParents.remove(children.get(i));
        }
        dispose(children.get(i));
      }
    }
    disposable.dispose();
  }
}
