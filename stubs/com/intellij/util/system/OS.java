// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util.system;

import java.util.Locale;

public enum OS {
  Windows, macOS, Linux, Other;

  /** The system of the running JVM, from its os.name property. */
  public static final OS CURRENT = fromName(System.getProperty("os.name").toLowerCase(Locale.ROOT));

  private static OS fromName(String name) {
    // FreeBSD gives Other here; the IDE's enum has FreeBSD.
    return name.startsWith("windows") ? Windows : name.startsWith("mac") ? macOS : name.startsWith("linux") ? Linux : Other;
  }
}
