// Stand-in for the host IDE's class; holds only the members this project calls.
// The memory views of a debug process.
package com.jetbrains.cidr.execution.debugger.memory;

public class CidrMemory {
  private final CidrMemoryDoc<CidrMemoryData> myDisasmDoc = new CidrMemoryDoc<>(new CidrMemoryData());
  private final CidrMemoryDoc<CidrMemoryData> myHexdumpDoc = new CidrMemoryDoc<>(new CidrMemoryData());

  public CidrMemoryDoc<CidrMemoryData> getDisasmDoc() {
    return myDisasmDoc;
  }

  public CidrMemoryDoc<CidrMemoryData> getHexdumpDoc() {
    return myHexdumpDoc;
  }
}
