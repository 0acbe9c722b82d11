// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in host has no debug profiles: they are disabled, and what would make or select one refuses.
package com.intellij.cidr.debugger.profiles;

import com.intellij.openapi.components.BaseState;
import com.intellij.openapi.project.Project;

public final class CidrDebugProfileManager {
  private static final CidrDebugProfileManager INSTANCE = new CidrDebugProfileManager();

  public static CidrDebugProfileManager getInstance() {
    return INSTANCE;
  }

  public boolean isEnabled() {
    return false;
  }

  public String createApplicationDebugProfile(String name, String typeId, BaseState settings) {
    throw disabled();
  }

  public void setCurrentDebugProfile(Project project, String profileId) {
    throw disabled();
  }

  public void deleteApplicationDebugProfile(String profileId) {
    throw disabled();
  }

  private static IllegalStateException disabled() {
    return new IllegalStateException("Debug profiles are disabled");
  }
}
