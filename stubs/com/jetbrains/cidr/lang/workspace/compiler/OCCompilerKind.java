// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.workspace.compiler;

public enum OCCompilerKind {
  GCC("GCC"), CLANG("Clang"), APPLE_CLANG("Apple Clang"), MSVC("MSVC");

  private final String myDisplayName;

  OCCompilerKind(String displayName) {
    myDisplayName = displayName;
  }

  public String getDisplayName() {
    return myDisplayName;
  }
}
