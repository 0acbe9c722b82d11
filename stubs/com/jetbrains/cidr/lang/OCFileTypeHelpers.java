// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang;

import java.util.Set;

public final class OCFileTypeHelpers {
  private static final Set<String> HEADER_EXTENSIONS = Set.of("h", "hh", "hpp", "hxx", "h++", "inl", "tcc");

  private static final Set<String> SOURCE_EXTENSIONS = Set.of("c", "cpp", "cc", "cxx", "c++", "cp", "cu", "m", "mm");

  public static boolean isHeaderFile(String fileName) {
    return HEADER_EXTENSIONS.contains(extension(fileName));
  }

  public static boolean isSourceFile(String fileName) {
    return SOURCE_EXTENSIONS.contains(extension(fileName));
  }

  private static String extension(String fileName) {
    return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
  }
}
