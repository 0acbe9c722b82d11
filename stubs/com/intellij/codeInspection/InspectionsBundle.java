// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in has no message bundle: a message is its key.
package com.intellij.codeInspection;

public final class InspectionsBundle {
  public static String message(String key) {
    return key;
  }
}
