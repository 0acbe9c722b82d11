// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in draws no icons: each is an empty one, told apart by its identity.
package icons;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class CidrDebuggerIcons {
  public static final Icon ValueMuted = new ImageIcon();
}
