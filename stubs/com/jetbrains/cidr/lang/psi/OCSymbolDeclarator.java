// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.psi;

import com.jetbrains.cidr.lang.symbols.OCSymbol;

public interface OCSymbolDeclarator extends OCElement {
  OCSymbol getSymbol();
}
