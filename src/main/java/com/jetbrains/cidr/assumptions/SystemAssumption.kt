package com.jetbrains.cidr.assumptions

import com.intellij.util.system.OS
import org.junit.Assume.assumeTrue

/**
 * Like [ArchitectureAssumption], for the operating system: each check skips a test on a system that does not fit. The
 * supplier is asked on every call.
 */
class SystemAssumption(private val myOsSupplier: () -> OS) {
  fun isWindows() = assumeTrue("Windows only", myOsSupplier() == OS.Windows)
  fun isNotWindows() = assumeTrue("Not on Windows", myOsSupplier() != OS.Windows)
  fun isNotMac() = assumeTrue("Not on macOS", myOsSupplier() != OS.macOS)
  fun isNotLinux() = assumeTrue("Not on Linux", myOsSupplier() != OS.Linux)
  /**
   * Same test as isNotWindows: every system but Windows counts as Unix here.
   */
  fun isUnix() = assumeTrue("Unix only", myOsSupplier() != OS.Windows)

  companion object {
    @JvmStatic
    fun assumeSystem(osSupplier: () -> OS) = SystemAssumption(osSupplier)

    @JvmStatic
    fun assumeLocalSystem() = LOCAL_INSTANCE

    // One shared instance is enough, since OS.CURRENT is read again on each check.
    private val LOCAL_INSTANCE = SystemAssumption { OS.CURRENT }
  }
}
