// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

/** A project of the stand-in has one module. */
public class ModuleManager {
  private final Module[] myModules;

  public ModuleManager(Project project) {
    myModules = new Module[]{new Module() { }};
  }

  public static ModuleManager getInstance(Project project) {
    return project.getService(ModuleManager.class);
  }

  public Module[] getModules() {
    return myModules.clone();
  }
}
