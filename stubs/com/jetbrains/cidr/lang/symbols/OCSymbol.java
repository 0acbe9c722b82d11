// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.symbols;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.types.OCType;

import javax.swing.Icon;

public interface OCSymbol {
  String getName();

  /** The stand-in's symbols have no type and no icons by default. */
  default OCType getType() {
    return null;
  }

  default Icon getBaseIcon() {
    return null;
  }

  default Icon computeFullIconNow(PsiElement context, Project project) {
    return null;
  }

  default String getPresentableName() {
    return getName();
  }

  /** Where the symbol is, as shown beside its name; the stand-in's symbols are nowhere by default. */
  default String getLocationString() {
    return null;
  }

  /** The symbol of the definition where it is elsewhere than the declaration; the stand-in's symbols have none by default. */
  default OCSymbol getDefinitionSymbol(Project project) {
    return null;
  }

  /** The element that declares the symbol; the stand-in's symbols have none by default. */
  default PsiElement locateDefinition(Project project) {
    return null;
  }
}
