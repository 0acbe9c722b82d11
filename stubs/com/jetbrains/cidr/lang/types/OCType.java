// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.types;

import com.intellij.psi.PsiFile;

public abstract class OCType {
  private final boolean myConst;
  private final boolean myVolatile;

  protected OCType(boolean isConst, boolean isVolatile) {
    myConst = isConst;
    myVolatile = isVolatile;
  }

  public boolean isConst() {
    return myConst;
  }

  public boolean isVolatile() {
    return myVolatile;
  }

  /** The type with its typedefs resolved in the file's context; the stand-in has none to resolve. */
  public OCType resolve(PsiFile context) {
    return this;
  }
}
