// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution.debugger;

public final class CidrDebuggerSettings {
  private static final CidrDebuggerSettings INSTANCE = new CidrDebuggerSettings();

  private volatile boolean myShowRegisters;
  private volatile boolean myHexFormattingEnabled;
  private volatile boolean myHexAsSecondaryFormattingEnabled = true;
  private volatile boolean myShowTypes;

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

  public boolean isHexFormattingEnabled() {
    return myHexFormattingEnabled;
  }

  public void setHexFormattingEnabled(boolean enabled) {
    myHexFormattingEnabled = enabled;
  }

  public boolean isHexAsSecondaryFormattingEnabled() {
    return myHexAsSecondaryFormattingEnabled;
  }

  public void setHexAsSecondaryFormattingEnabled(boolean enabled) {
    myHexAsSecondaryFormattingEnabled = enabled;
  }

  public boolean isShowTypes() {
    return myShowTypes;
  }

  public void setShowTypes(boolean showTypes) {
    myShowTypes = showTypes;
  }

  /** The stand-in debugger shows no frame variables, so there are none to filter. */
  public void setValuesFilterEnabled(boolean enabled) {
  }

  /** The stand-in debugger shows no frame variables, so there are none to mute. */
  public void setMuteVariables(boolean mute) {
  }
}
