// Stand-in for the host IDE's class; holds only the members this project calls.
// Messages are delivered at once, on the publishing thread, to every handler subscribed to the topic.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class MessageBus {
  private final List<MessageBusConnection> myConnections = new ArrayList<>();

  public synchronized MessageBusConnection connect() {
    MessageBusConnection connection = new MessageBusConnection(this);
    myConnections.add(connection);
    return connection;
  }

  public MessageBusConnection connect(Disposable parentDisposable) {
    MessageBusConnection connection = connect();
    Disposer.register(parentDisposable, connection);
    return connection;
  }

  synchronized void disconnect(MessageBusConnection connection) {
    myConnections.remove(connection);
  }

  public <L> L syncPublisher(Topic<L> topic) {
    Class<L> listenerClass = topic.getListenerClass();
    return listenerClass.cast(Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      // Delivery stops at the first handler that throws, so handlers after it miss the message;
      // the IDE's bus still calls the rest.
      for (Object handler : handlers(topic)) {
        try {
          method.invoke(handler, args);
        }
        catch (InvocationTargetException e) {
          throw e.getCause();
        }
      }
      return null;
    }));
  }

  private synchronized List<Object> handlers(Topic<?> topic) {
    List<Object> handlers = new ArrayList<>();
    for (MessageBusConnection connection : myConnections) {
      for (Object[] subscription : connection.mySubscriptions) {
        if (subscription[0] == topic) handlers.add(subscription[1]);
      }
    }
    return handlers;
  }
}
