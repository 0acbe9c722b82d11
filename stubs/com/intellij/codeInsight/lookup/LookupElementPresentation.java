// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInsight.lookup;

public class LookupElementPresentation {
  private String myItemText;
  /**
   * Unlike the platform class, this stub has no setters, so tail and type text stay null and
   * strikeout stays false.
   */
  private String myTailText;
  private String myTypeText;
  private boolean myStrikeout;

  public static LookupElementPresentation renderElement(LookupElement element) {
    LookupElementPresentation presentation = new LookupElementPresentation();
    element.renderElement(presentation);
    return presentation;
  }

  public String getItemText() {
    return myItemText;
  }

  public void setItemText(String text) {
    myItemText = text;
  }

  public String getTailText() {
    return myTailText;
  }

  public String getTypeText() {
    return myTypeText;
  }

  public boolean isStrikeout() {
    return myStrikeout;
  }
}
