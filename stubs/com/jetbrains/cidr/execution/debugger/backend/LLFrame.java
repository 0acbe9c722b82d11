// Stand-in for the host IDE's class; holds only the members this project calls.
// A frame of a stopped thread; the stand-in debugger stops nowhere, so it makes none.
package com.jetbrains.cidr.execution.debugger.backend;

import com.jetbrains.cidr.execution.debugger.memory.Address;

public final class LLFrame {
  private final int myIndex;
  private final String myFunction;
  private final String myFile;
  private final int myLine;
  private final Address myProgramCounter;
  private final String myModule;

  public LLFrame(int index, String function, String file, int line, Address programCounter, String module) {
    myIndex = index;
    myFunction = function;
    myFile = file;
    myLine = line;
    myProgramCounter = programCounter;
    myModule = module;
  }

  public int getIndex() {
    return myIndex;
  }

  public String getFunction() {
    return myFunction;
  }

  public String getFile() {
    return myFile;
  }

  public int getLine() {
    return myLine;
  }

  public Address getProgramCounter() {
    return myProgramCounter;
  }

  /** The file name of the executable or library the frame's code is in. */
  public String getModule() {
    return myModule;
  }

  @Override
  public String toString() {
    return "#" + myIndex + " " + myFunction + " at " + myFile + ":" + myLine + " (" + myProgramCounter + ")";
  }
}
