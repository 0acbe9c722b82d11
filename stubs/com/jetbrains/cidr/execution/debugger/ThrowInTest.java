// Stand-in for the host IDE's class; holds only the members this project calls.
// Makes a debugger value, frame or debug process fail, in a test, at one point of its computation. The stand-in debugger
// computes no values and collects no frames, so there is nowhere to fail, and marking a target changes nothing.
package com.jetbrains.cidr.execution.debugger;

public final class ThrowInTest {
  /**
   * The point is one of the THROW_ON_ constants of CidrPhysicalValue, CidrStackFrame or CidrDebugProcess; the failure is a
   * user exception or an execution one.
   */
  public static void throwOn(Object target, String point, boolean userException) {
  }
}
