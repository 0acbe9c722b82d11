/*
 * Skips JUnit tests unless the host CPU architecture matches. Each check calls the supplier afresh
 * and passes the result to assumeTrue, so a mismatch marks the test as skipped rather than failed.
 */
package com.jetbrains.cidr.assumptions

import com.intellij.util.system.CpuArch
import com.jetbrains.cidr.ArchitectureType
import com.jetbrains.cidr.ArchitectureType.ARM64
import com.jetbrains.cidr.ArchitectureType.I386
import com.jetbrains.cidr.ArchitectureType.X86_64
import org.junit.Assume.assumeTrue

class ArchitectureAssumption(private val myArchSupplier: () -> ArchitectureType) {
  fun isX86orX64() = myArchSupplier().let { assumeTrue("x86 or x86_64 host only", it == X86_64 || it == I386) }
  fun isX86() = myArchSupplier().let { assumeTrue("x86 host only", it == I386) }
  fun isX64() = myArchSupplier().let { assumeTrue("x86_64 host only", it == X86_64) }

  fun isAarch64() = myArchSupplier().let { assumeTrue("Aarch64 host only", it == ARM64) }
  fun isNotAarch64() = myArchSupplier().let { assumeTrue("Not aarch64 host", it != ARM64) }
  
  companion object {
    @JvmStatic
    fun assumeLocalSystem() = LOCAL_INSTANCE

    /**
     * Shared instance that maps the running JVM's CpuArch to an ArchitectureType.
     */
    private val LOCAL_INSTANCE = ArchitectureAssumption { ArchitectureType.forVmCpuArch(CpuArch.CURRENT) }
  }
}
