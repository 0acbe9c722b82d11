// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.ui.icons;

import javax.swing.Icon;

public interface RowIcon extends Icon {
  int getIconCount();

  Icon getIcon(int index);
}
