// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in keeps no indexes: the project is dumb only while a test's dumb-mode task is open.
package com.intellij.openapi.project;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DumbService {
  private final Set<Object> myDumbTasks = ConcurrentHashMap.newKeySet();

  public static DumbService getInstance(Project project) {
    return project.getService(DumbService.class);
  }

  /**
   * Runs at once even while dumb; the IDE waits.
   */
  public void runReadActionInSmartMode(Runnable runnable) {
    runnable.run();
  }

  public boolean isDumb() {
    return !myDumbTasks.isEmpty();
  }

  public void dumbTaskStarted(Object task) {
    myDumbTasks.add(task);
  }

  public void dumbTaskEnded(Object task) {
    myDumbTasks.remove(task);
  }
}
