// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.application.options;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.codeStyle.CodeStyleSettings;

/** A project's code style: temporary settings while a test sets them, else the project's own. */
public final class CodeStyle {
  private static final Key<CodeStyleSettings> TEMPORARY = Key.create("TEMPORARY_CODE_STYLE");
  private static final Key<CodeStyleSettings> PROJECT = Key.create("PROJECT_CODE_STYLE");

  public static CodeStyleSettings createTestSettings() {
    return new CodeStyleSettings();
  }

  public static void setTemporarySettings(Project project, CodeStyleSettings settings) {
    project.putUserData(TEMPORARY, settings);
  }

  public static void dropTemporarySettings(Project project) {
    project.putUserData(TEMPORARY, null);
  }

  public static synchronized CodeStyleSettings getSettings(Project project) {
    CodeStyleSettings settings = project.getUserData(TEMPORARY);
    if (settings != null) return settings;
    if (project.getUserData(PROJECT) == null) project.putUserData(PROJECT, new CodeStyleSettings());
    return project.getUserData(PROJECT);
  }
}
