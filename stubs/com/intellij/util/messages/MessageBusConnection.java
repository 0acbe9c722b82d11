// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.List;

public class MessageBusConnection implements Disposable {
  private final MessageBus myBus;
  final List<Object[]> mySubscriptions = new ArrayList<>();

  MessageBusConnection(MessageBus bus) {
    myBus = bus;
  }

  public <L> void subscribe(Topic<L> topic, L handler) {
    synchronized (myBus) {
      mySubscriptions.add(new Object[]{topic, handler});
    }
  }

  public void disconnect() {
    myBus.disconnect(this);
  }

  @Override
  public void dispose() {
    disconnect();
  }
}
