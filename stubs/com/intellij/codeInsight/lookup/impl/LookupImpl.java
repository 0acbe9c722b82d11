// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInsight.lookup.impl;

import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.codeInsight.lookup.LookupElement;

import java.util.List;

public class LookupImpl implements Lookup {
  private final String myPrefix;
  private final List<LookupElement> myItems;

  public LookupImpl(String prefix, List<LookupElement> items) {
    myPrefix = prefix;
    myItems = List.copyOf(items);
  }

  @Override
  public List<LookupElement> getItems() {
    return myItems;
  }

  /** The typed prefix that the item matches. */
  public String itemPattern(LookupElement element) {
    return myPrefix;
  }
}
