// Stand-in for the host IDE's class; holds only the members this project calls.
// A memory view (disassembly or hexdump) and the provider of its data. The stand-in loads nothing, so there is
// nothing to wait for.
package com.jetbrains.cidr.execution.debugger.memory;

import com.intellij.xdebugger.XSourcePosition;

public class CidrMemoryDoc<DATA extends CidrMemoryData> {
  private final DATA myDataProvider;

  public CidrMemoryDoc(DATA dataProvider) {
    myDataProvider = dataProvider;
  }

  public DATA getDataProvider() {
    return myDataProvider;
  }

  public void waitForLoad(long timeoutMillis) {
  }

  /** A position of the view at an address of the program. */
  public interface AddressPosition extends XSourcePosition {
    void requestLoading();
  }
}
