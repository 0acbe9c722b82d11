// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.find;

import com.intellij.find.impl.FindManagerImpl;
import com.intellij.openapi.project.Project;

public abstract class FindManager {
  public static FindManager getInstance(Project project) {
    return project.getService(FindManagerImpl.class);
  }
}
