// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.settings;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

public class OCCodeStyleSettings extends CustomCodeStyleSettings {
  public boolean INTRODUCE_GENERATE_PROPERTY;

  public OCCodeStyleSettings(CodeStyleSettings container) {
    super(container);
  }
}
