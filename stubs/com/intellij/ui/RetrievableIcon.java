// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.ui;

import javax.swing.Icon;

public interface RetrievableIcon extends Icon {
  Icon retrieveIcon();
}
