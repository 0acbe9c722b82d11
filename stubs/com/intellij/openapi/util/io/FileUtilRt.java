// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.util.io;

public class FileUtilRt {
  public static boolean extensionEquals(String fileName, String extension) {
    return fileName.endsWith("." + extension);
  }
}
