// Stand-in for the host IDE's C/C++ completion class; holds only the members this project calls.
// The stand-in completion inserts names only, never argument placeholders, so nothing reads the key.
package com.jetbrains.cidr.lang.editor.completion;

import com.intellij.openapi.util.Key;

public class CallableInsertUtils {
  public static final Key<Boolean> ENABLED_PLACEHOLDERS_IN_TESTS = Key.create("ENABLED_PLACEHOLDERS_IN_TESTS");
}
