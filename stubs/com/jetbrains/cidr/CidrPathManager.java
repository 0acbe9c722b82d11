// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr;

import java.nio.file.Path;

public final class CidrPathManager {
  /** The folder that the test data getters resolve against: the system property cidr.sources.root. */
  public static Path getCidrSourcesRoot() {
    String root = System.getProperty("cidr.sources.root");
    if (root == null) throw new IllegalStateException("System property cidr.sources.root is not set");
    return Path.of(root).toAbsolutePath();
  }
}
