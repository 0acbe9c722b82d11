// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util.system;

public enum CpuArch {
  X86, X86_64, ARM64, OTHER;

  /** The architecture of the running JVM, from its os.arch property. */
  public static final CpuArch CURRENT = fromString(System.getProperty("os.arch"));

  private static CpuArch fromString(String arch) {
    return switch (arch == null ? "" : arch.toLowerCase()) {
      case "x86", "i386", "i486", "i586", "i686" -> X86;
      case "x86_64", "amd64" -> X86_64;
      case "aarch64", "arm64" -> ARM64;
      // Here 32-bit ARM gives OTHER; the IDE's enum has ARM32.
      default -> OTHER;
    };
  }
}
