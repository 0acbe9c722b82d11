// Stand-in for the host IDE's class; holds only the members this project calls.
// Where Natvis visualizers are looked for. The stand-in debuggers render no values, so they read none.
package com.jetbrains.cidr.execution.debugger.formatters.natvis;

import java.nio.file.Path;
import java.util.List;

public final class NatvisSettings {
  private static final NatvisSettings INSTANCE = new NatvisSettings();

  public boolean searchInVS = true;

  public static NatvisSettings getInstance() {
    return INSTANCE;
  }

  public void setSearchPaths(List<Path> paths) {
  }
}
