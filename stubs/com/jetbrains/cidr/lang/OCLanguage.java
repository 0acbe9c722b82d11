// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang;

import com.intellij.lang.Language;

public class OCLanguage extends Language {
  private static final OCLanguage INSTANCE = new OCLanguage();

  private OCLanguage() {
    super("ObjectiveC");
  }

  public static OCLanguage getInstance() {
    return INSTANCE;
  }
}
