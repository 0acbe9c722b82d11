// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.util.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class IoTestUtil {
  public static void createSymLink(String target, String link) throws IOException {
    Files.createSymbolicLink(Path.of(link), Path.of(target));
  }
}
