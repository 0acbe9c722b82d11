// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.lang;

public class Language {
  public static final Language ANY = new Language("");

  private final String myId;

  /**
   * Unlike the host, no ID is registered here, so two languages may share one.
   */
  protected Language(String id) {
    myId = id;
  }

  @Override
  public String toString() {
    return "Language: " + myId;
  }
}
