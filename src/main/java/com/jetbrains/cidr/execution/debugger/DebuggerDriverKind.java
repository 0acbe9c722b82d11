package com.jetbrains.cidr.execution.debugger;

import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriver;
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriver;

import org.jetbrains.annotations.NotNull;

import static org.junit.Assert.assertTrue;

/** The debugger a test runs under. Its name completes the property cidr.test.disable&lt;name&gt; that skips its tests. */
public enum DebuggerDriverKind {
  /**
   * The name also appears in the failure messages of checkDriverClass.
   */
  GDB("GDB", GDBDriver.class),
  LLDB("LLDB", LLDBDriver.class);

  @NotNull private final String myName;
  @NotNull private final Class<? extends DebuggerDriver> myDriverClass;

  DebuggerDriverKind(@NotNull String name, @NotNull Class<? extends DebuggerDriver> driverClass) {
    myName = name;
    myDriverClass = driverClass;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  /** Fails unless the driver is one of this kind. */
  public void checkDriverClass(@NotNull DebuggerDriver driver) {
    // isInstance, so a subclass of the driver class also passes.
    assertTrue("Expected a " + myName + " driver, got " + driver.getClass().getName(), myDriverClass.isInstance(driver));
  }
}
