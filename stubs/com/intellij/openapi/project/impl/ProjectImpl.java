// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectImpl extends UserDataHolderBase implements Project {
  private final Path myBasePath;
  private final MessageBus myMessageBus = new MessageBus();
  private final Map<Class<?>, Object> myServices = new LinkedHashMap<>();
  private volatile boolean myDisposed;

  public ProjectImpl(Path basePath) {
    myBasePath = basePath;
  }

  @Override
  public String getName() {
    return myBasePath.getFileName().toString();
  }

  @Override
  public String getBasePath() {
    return myBasePath.toString();
  }

  @Override
  public MessageBus getMessageBus() {
    return myMessageBus;
  }

  @Override
  public synchronized <T> T getService(Class<T> serviceClass) {
    if (myDisposed) throw new IllegalStateException("Project is disposed: " + this);
    Object service = myServices.get(serviceClass);
    if (service == null) {
      try {
        try {
          service = serviceClass.getDeclaredConstructor(Project.class).newInstance(this);
        }
        catch (NoSuchMethodException e) {
          service = serviceClass.getDeclaredConstructor().newInstance();
        }
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
      }
      myServices.put(serviceClass, service);
      if (service instanceof Disposable disposable) Disposer.register(this, disposable);
    }
    return serviceClass.cast(service);
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public void dispose() {
    myDisposed = true;
  }

  @Override
  public String toString() {
    return "Project(" + myBasePath + ")";
  }
}
