// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInsight.lookup;

import java.util.List;

public interface Lookup {
  List<LookupElement> getItems();
}
