// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.util;

import com.intellij.openapi.util.Key;

import java.util.Set;

public final class ClangdCommonUtil {
  /** The clang warnings that the project's tests turn off, by name. */
  public static final Key<Set<String>> DISABLED_WARNINGS = Key.create("DISABLED_CLANG_WARNINGS");
}
