// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.ide.actions;

public interface SearchEverywhereClassifier {
  /** No classifier is registered with the stand-in, so nothing is classified as a class or a symbol. */
  final class EP_Manager {
    public static boolean isClass(Object item) {
      return false;
    }

    public static boolean isSymbol(Object item) {
      return false;
    }
  }
}
