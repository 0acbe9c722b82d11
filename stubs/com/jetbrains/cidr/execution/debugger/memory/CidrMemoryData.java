// Stand-in for the host IDE's class; holds only the members this project calls.
// Reads and writes the memory of the debugged program for a memory view. The stand-in debugger does not debug, so it
// can do neither: each load and store fails with a DataLoadException, whose cause is the debugger's refusal.
package com.jetbrains.cidr.execution.debugger.memory;

import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;

import java.util.List;

public class CidrMemoryData {
  /** The blocks of memory that make up the range, read from the program. */
  public List<Block> loadData(Address address, AddressRange range) throws DataLoadException {
    throw new DataLoadException(new DebuggerCommandException("The stand-in debugger does not debug: it cannot read " + range));
  }

  public void storeData(Address address, byte[] bytes) throws DataLoadException {
    throw new DataLoadException(new DebuggerCommandException("The stand-in debugger does not debug: it cannot write at " + address));
  }

  /** A block of memory read from the program. */
  public interface Block {
    AddressRange getRange();
  }

  public static class DataLoadException extends Exception {
    public DataLoadException(Throwable cause) {
      super(cause.getMessage(), cause);
    }
  }
}
