// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.refactoring.changeSignature;

import com.intellij.openapi.util.Key;

public final class OCChangeSignatureProcessor {
  public static final Key<Boolean> CHECK_CONFLICTS = Key.create("CHECK_CONFLICTS");
}
