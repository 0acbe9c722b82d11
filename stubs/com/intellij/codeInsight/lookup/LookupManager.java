// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Key;

public final class LookupManager {
  private static final Key<Lookup> ACTIVE_LOOKUP = Key.create("ACTIVE_LOOKUP");

  public static Lookup getActiveLookup(Editor editor) {
    return editor == null ? null : editor.getUserData(ACTIVE_LOOKUP);
  }

  public static void showLookup(Editor editor, Lookup lookup) {
    editor.putUserData(ACTIVE_LOOKUP, lookup);
  }

  public static void hideActiveLookup(Editor editor) {
    editor.putUserData(ACTIVE_LOOKUP, null);
  }
}
