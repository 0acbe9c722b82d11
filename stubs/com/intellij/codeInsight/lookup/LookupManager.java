// Stand-in for the host IDE's class; holds only the members this project calls.
// A lookup shown in an editor is also the active lookup of the editor's project, until it is hidden.
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

public final class LookupManager {
  private static final Key<Lookup> ACTIVE_LOOKUP = Key.create("ACTIVE_LOOKUP");

  private final Project myProject;

  public LookupManager(Project project) {
    myProject = project;
  }

  public static LookupManager getInstance(Project project) {
    return project.getService(LookupManager.class);
  }

  public Lookup getActiveLookup() {
    return myProject.getUserData(ACTIVE_LOOKUP);
  }

  public static Lookup getActiveLookup(Editor editor) {
    return editor == null ? null : editor.getUserData(ACTIVE_LOOKUP);
  }

  public static void showLookup(Editor editor, Lookup lookup) {
    editor.putUserData(ACTIVE_LOOKUP, lookup);
    editor.getProject().putUserData(ACTIVE_LOOKUP, lookup);
  }

  public static void hideActiveLookup(Editor editor) {
    Lookup lookup = editor.getUserData(ACTIVE_LOOKUP);
    editor.putUserData(ACTIVE_LOOKUP, null);
    if (lookup != null && editor.getProject().getUserData(ACTIVE_LOOKUP) == lookup) editor.getProject().putUserData(ACTIVE_LOOKUP, null);
  }
}
