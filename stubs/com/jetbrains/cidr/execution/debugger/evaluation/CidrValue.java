// Stand-in for the host IDE's class; holds only the members this project calls.
// A value of a stopped program, as the variables view shows it; the stand-in debugger stops nowhere, so it makes none.
package com.jetbrains.cidr.execution.debugger.evaluation;

import com.intellij.openapi.util.Key;
import com.intellij.xdebugger.frame.XNamedValue;

public abstract class CidrValue extends XNamedValue {
  public static final Key<Boolean> DO_NOT_SHOW_ADDRESSES = Key.create("CidrValue.DO_NOT_SHOW_ADDRESSES");
  public static final Key<Boolean> THREAT_VALUE_AS_RICH_TEXT = Key.create("CidrValue.THREAT_VALUE_AS_RICH_TEXT");

  protected CidrValue(String name) {
    super(name);
  }
}
