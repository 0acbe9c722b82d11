// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.project;

import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.util.Disposer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ProjectManager {
  private static final ProjectManager INSTANCE = new ProjectManager();
  private final List<Project> myOpenProjects = new ArrayList<>();

  public static ProjectManager getInstance() {
    return INSTANCE;
  }

  /** Opens the folder as a project. */
  public synchronized Project loadAndOpenProject(String path) {
    Project project = new ProjectImpl(Path.of(path));
    myOpenProjects.add(project);
    return project;
  }

  public boolean closeAndDispose(Project project) {
    synchronized (this) {
      if (!myOpenProjects.remove(project)) return false;
    }
    Disposer.dispose(project);
    return true;
  }
}
