// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in compiler kinds are the constants of OCCompilerKind.
package com.jetbrains.cidr.lang.workspace.compiler;

public final class ClangCompilerKind {
  public static final OCCompilerKind INSTANCE = OCCompilerKind.CLANG;
}
