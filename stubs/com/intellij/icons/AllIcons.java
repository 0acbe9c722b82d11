// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in draws no icons: an icon is its name, and paints nothing.
package com.intellij.icons;

import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

public final class AllIcons {
  public static final class Debugger {
    public static final Icon Db_invalid_breakpoint = new NamedIcon("Db_invalid_breakpoint");
  }

  private record NamedIcon(String name) implements Icon {
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
      return 16;
    }

    @Override
    public int getIconHeight() {
      return 16;
    }
  }
}
