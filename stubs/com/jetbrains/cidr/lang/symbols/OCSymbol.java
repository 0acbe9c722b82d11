// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.symbols;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.types.OCType;

import javax.swing.Icon;

public interface OCSymbol {
  String getName();

  OCType getType();

  Icon getBaseIcon();

  Icon computeFullIconNow(PsiElement context, Project project);
}
