// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.util.io;

public class FileUtilRt {
  /** The name's text after its last dot, or "" when it has none. */
  public static String getExtension(String fileName) {
    int dot = fileName.lastIndexOf('.');
    return dot < 0 ? "" : fileName.substring(dot + 1);
  }

  /** The name less its last extension. */
  public static String getNameWithoutExtension(String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  public static boolean extensionEquals(String fileName, String extension) {
    return fileName.endsWith("." + extension);
  }
}
