// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Key;
import com.intellij.util.messages.MessageBus;

public interface Project extends Disposable {
  String getName();

  String getBasePath();

  MessageBus getMessageBus();

  /** The project's service of this class, made on first use from its (Project) or no-argument constructor. */
  <T> T getService(Class<T> serviceClass);

  <T> T getUserData(Key<T> key);

  <T> void putUserData(Key<T> key, T value);

  boolean isDisposed();
}
