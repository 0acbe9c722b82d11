// Stand-in for the host IDE's class; holds only the members this project calls.
// The multicaster hands each call to the listeners in the order they were added; a listener added with a disposable
// goes when it is disposed.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventDispatcher<T> {
  private final List<T> myListeners = new CopyOnWriteArrayList<>();
  private final T myMulticaster;

  private EventDispatcher(Class<T> listenerClass) {
    myMulticaster = listenerClass.cast(Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      for (T each : myListeners) {
        try {
          method.invoke(each, args);
        }
        catch (InvocationTargetException e) {
          // A failing listener stops the rest; the IDE's still calls the others.
          throw e.getCause();
        }
      }
      return null;
    }));
  }

  public static <T> EventDispatcher<T> create(Class<T> listenerClass) {
    return new EventDispatcher<>(listenerClass);
  }

  public T getMulticaster() {
    return myMulticaster;
  }

  public void addListener(T listener) {
    myListeners.add(listener);
  }

  public void addListener(T listener, Disposable parentDisposable) {
    addListener(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }
}
