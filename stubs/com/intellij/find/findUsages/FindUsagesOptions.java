// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.find.findUsages;

import com.intellij.psi.search.SearchScope;

public class FindUsagesOptions {
  /** Where usages are searched; null: all the project's files. */
  public SearchScope searchScope;
}
