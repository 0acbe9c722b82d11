// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.execution;

import com.intellij.openapi.project.Project;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The stored results of earlier test runs, by test URL. */
public class TestStateStorage {
  private final Map<String, Object> myStates = new ConcurrentHashMap<>();

  public static TestStateStorage getInstance(Project project) {
    return project.getService(TestStateStorage.class);
  }

  public Collection<String> getKeys() {
    return List.copyOf(myStates.keySet());
  }

  public void removeState(String key) {
    myStates.remove(key);
  }
}
