/*
 * Checks that an architecture assumption built over a supplier of the current architecture lets a
 * matching test go on and skips a mismatching one with JUnit's assumption-violated exception.
 */
package com.jetbrains.cidr.assumptions;

import com.jetbrains.cidr.ArchitectureType;
import org.junit.AssumptionViolatedException;
import org.junit.Test;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

public class ArchitectureAssumptionTest {
  @Test
  public void skipsOnMismatchAndPassesOnMatch() {
    ArchitectureAssumption arm = new ArchitectureAssumption(() -> ArchitectureType.ARM64);
    // ARM64 matches, so this call must return without throwing.
    arm.isAarch64();
    assertThatThrownBy(arm::isX86orX64).isInstanceOf(AssumptionViolatedException.class).hasMessageContaining("x86 or x86_64");
    new ArchitectureAssumption(() -> ArchitectureType.I386).isX86orX64();
  }
}
