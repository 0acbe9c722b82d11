// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution.debugger;

public final class CidrDebuggerSettings {
  private static final CidrDebuggerSettings INSTANCE = new CidrDebuggerSettings();
  private volatile boolean myShowRegisters;

  public static CidrDebuggerSettings getInstance() {
    return INSTANCE;
  }

  public boolean isShowRegisters() {
    return myShowRegisters;
  }

  public void setShowRegisters(boolean showRegisters) {
    myShowRegisters = showRegisters;
  }

  /** The stand-in debuggers follow no forks, so the fork settings change nothing. */
  public void setDetachOnFork(boolean detach) {
  }

  public void setFollowChildOnFork(boolean followChild) {
  }

  /** The stand-in LLDB has no Natvis renderers. */
  public boolean isLLDBNatvisRenderersEnabled() {
    return false;
  }
}
