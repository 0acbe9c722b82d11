// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in language engine formats nothing, so the settings are kept and never read.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;

public class CommonCodeStyleSettings {
  public static final int FORCE_BRACES_ALWAYS = 2;

  public int KEEP_BLANK_LINES_BEFORE_RBRACE = 2;
  public int IF_BRACE_FORCE;
  public int FOR_BRACE_FORCE;
  public int WHILE_BRACE_FORCE;
  public int DOWHILE_BRACE_FORCE;

  public CommonCodeStyleSettings(Language language) {
  }
}
