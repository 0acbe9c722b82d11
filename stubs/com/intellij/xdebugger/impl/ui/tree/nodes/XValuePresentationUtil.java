// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger.impl.ui.tree.nodes;

import com.intellij.xdebugger.frame.presentation.XValuePresentation;

public final class XValuePresentationUtil {
  /** The text the presentation shows for the value. */
  public static String computeValueText(XValuePresentation presentation) {
    // Returns getValue as it is, unlike IntelliJ, which builds the text through the presentation's
    // renderValue.
    return presentation.getValue();
  }
}
