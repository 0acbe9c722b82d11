// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution.debugger.breakpoints;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;

public class CidrLineBreakpointType extends XLineBreakpointType<CidrLineBreakpointType.Properties> {
  @Override
  public Properties createBreakpointProperties(VirtualFile file, int line) {
    return new Properties();
  }

  /** The stand-in debuggers stop at no breakpoint, so the hit count changes nothing. */
  public static class Properties extends CidrBreakpointProperties {
    public void setHitCountEnabled(boolean enabled) {
    }

    public void setHitCountMode(CidrBreakpointHitCountMode mode) {
    }

    public void setHitCountValue(int value) {
    }
  }
}
