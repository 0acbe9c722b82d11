// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution.debugger;

public final class CidrDebuggerSettings {
  private static final CidrDebuggerSettings INSTANCE = new CidrDebuggerSettings();

  public static CidrDebuggerSettings getInstance() {
    return INSTANCE;
  }

  /** The stand-in LLDB has no Natvis renderers. */
  public boolean isLLDBNatvisRenderersEnabled() {
    return false;
  }
}
