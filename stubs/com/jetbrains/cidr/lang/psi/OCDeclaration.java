// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.psi;

import java.util.List;

public interface OCDeclaration extends OCElement {
  List<OCDeclarator> getDeclarators();

  OCTypeElement getTypeElement();
}
