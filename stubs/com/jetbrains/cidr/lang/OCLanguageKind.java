// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang;

public interface OCLanguageKind {
  /** The extension, without a dot, of a source file of this kind. */
  String getDefaultSourceExtension();

  boolean isObjC();

  boolean isCpp();

  boolean isCuda();
}
