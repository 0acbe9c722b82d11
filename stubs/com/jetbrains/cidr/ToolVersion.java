// Stand-in for the host IDE's class; holds only the members this project calls.
// The version of a tool of a toolchain.
package com.jetbrains.cidr;

import com.intellij.openapi.util.Version;

public class ToolVersion {
  public final Version versionNumber;

  public ToolVersion(Version versionNumber) {
    this.versionNumber = versionNumber;
  }
}
