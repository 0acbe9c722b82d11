// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in completion matches a name only by its start, so forcing start matching changes nothing.
package com.intellij.codeInsight.completion.impl;

import com.intellij.openapi.Disposable;

public class CamelHumpMatcher {
  public static void forceStartMatching(Disposable parent) {
  }
}
