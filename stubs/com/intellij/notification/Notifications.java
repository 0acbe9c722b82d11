// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in shows no balloons: a notification is a message on the project's bus.
package com.intellij.notification;

import com.intellij.util.messages.Topic;

public interface Notifications {
  Topic<Notifications> TOPIC = Topic.create("Notifications", Notifications.class);

  void notify(Notification notification);
}
