// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.execution.lineMarker;

import com.intellij.psi.PsiElement;

import javax.swing.Icon;

public abstract class RunLineMarkerContributor {
  public abstract Info getInfo(PsiElement element);

  public static class Info {
    public final Icon icon;

    public Info(Icon icon) {
      this.icon = icon;
    }
  }
}
