// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr;

import com.intellij.util.system.CpuArch;

public enum ArchitectureType {
  I386("i386"), X86_64("x86_64"), ARM64("arm64"), UNKNOWN("unknown");

  private final String myId;

  ArchitectureType(String id) {
    myId = id;
  }

  public String getId() {
    return myId;
  }

  public static ArchitectureType forVmCpuArch(CpuArch arch) {
    return switch (arch) {
      case X86 -> I386;
      case X86_64 -> X86_64;
      case ARM64 -> ARM64;
      default -> UNKNOWN;
    };
  }
}
