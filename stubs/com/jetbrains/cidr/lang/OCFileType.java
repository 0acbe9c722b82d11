// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang;

import com.intellij.openapi.fileTypes.FileType;

public final class OCFileType implements FileType {
  public static final OCFileType INSTANCE = new OCFileType();
}
