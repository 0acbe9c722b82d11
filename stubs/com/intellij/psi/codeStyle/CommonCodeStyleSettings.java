// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;

public class CommonCodeStyleSettings {
  public CommonCodeStyleSettings(Language language) {
  }
}
