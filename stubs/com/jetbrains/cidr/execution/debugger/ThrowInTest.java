// Stand-in for the host IDE's class; holds only the members this project calls.
// Makes a debugger object fail where a key says, with a user exception or an ExecutionException. The stand-in debugger
// collects no frames, variables or values, so there is nothing to make fail.
package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.util.Key;

public final class ThrowInTest {
  public static void throwOn(Object target, Key<Boolean> key, boolean userException) {
  }
}
