// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.notification;

public class Notification {
  private final String myContent;

  public Notification(String content) {
    myContent = content;
  }

  public String getContent() {
    return myContent;
  }
}
