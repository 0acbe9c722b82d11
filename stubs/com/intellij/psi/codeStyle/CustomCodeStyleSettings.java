// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.psi.codeStyle;

public abstract class CustomCodeStyleSettings {
  protected CustomCodeStyleSettings(CodeStyleSettings container) {
  }
}
