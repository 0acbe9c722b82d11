// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang;

import java.util.Set;

public final class OCFileTypeHelpers {
  private static final Set<String> HEADER_EXTENSIONS = Set.of("h", "hh", "hpp", "hxx", "h++", "inl", "tcc");

  public static boolean isHeaderFile(String fileName) {
    int dot = fileName.lastIndexOf('.');
    return dot >= 0 && HEADER_EXTENSIONS.contains(fileName.substring(dot + 1).toLowerCase());
  }
}
