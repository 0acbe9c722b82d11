// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.find.impl;

import com.intellij.find.FindManager;
import com.intellij.find.findUsages.FindUsagesManager;

public class FindManagerImpl extends FindManager {
  private final FindUsagesManager myFindUsagesManager = new FindUsagesManager();

  public FindUsagesManager getFindUsagesManager() {
    return myFindUsagesManager;
  }
}
