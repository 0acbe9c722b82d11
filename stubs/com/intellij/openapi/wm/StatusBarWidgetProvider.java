// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

public interface StatusBarWidgetProvider {
  ExtensionPointName<StatusBarWidgetProvider> EP_NAME = new ExtensionPointName<>("com.intellij.statusBarComponent");

  StatusBarWidget getWidget(Project project);

  String getAnchor();
}
