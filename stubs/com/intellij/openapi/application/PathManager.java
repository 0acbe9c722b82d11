// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.application;

import java.net.URISyntaxException;
import java.nio.file.Path;

public final class PathManager {
  /** The folder or archive that the class is loaded from. */
  public static Path getHomeDirFor(Class<?> aClass) {
    try {
      return Path.of(aClass.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
    catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }
}
