// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger.frame;

import javax.swing.Icon;

public interface XValueNode {
  void setPresentation(Icon icon, String type, String value, boolean hasChildren);
}
