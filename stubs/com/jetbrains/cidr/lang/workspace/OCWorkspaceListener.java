// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.workspace;

import com.intellij.util.messages.Topic;

public interface OCWorkspaceListener {
  Topic<OCWorkspaceListener> TOPIC = Topic.create("OCWorkspace changes", OCWorkspaceListener.class);

  void workspaceChanged(OCWorkspaceEvent event);

  class OCWorkspaceEvent {
  }
}
