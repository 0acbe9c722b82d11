// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.navigation;

import com.intellij.openapi.project.Project;

public interface ChooseByNameContributor {
  NavigationItem[] getItemsByName(String name, String pattern, Project project, boolean includeNonProjectItems);
}
