// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInsight.lookup;

public abstract class LookupElement {
  public abstract String getLookupString();

  public void renderElement(LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());
  }

  /** A renderer to run off the event thread; none by default. */
  public LookupElementRenderer<LookupElement> getExpensiveRenderer() {
    return null;
  }

  @Override
  public String toString() {
    return getLookupString();
  }
}
