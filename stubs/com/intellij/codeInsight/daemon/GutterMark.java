// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInsight.daemon;

import javax.swing.Icon;

public interface GutterMark {
  Icon getIcon();

  String getTooltipText();
}
