// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.inspections;

import com.intellij.openapi.util.Key;

public final class OCChecksSettings {
  public enum UnusedChecksMode { DISABLED }

  public static final Key<UnusedChecksMode> UNUSED_CHECKS = Key.create("UNUSED_CHECKS");
  public static final Key<UnusedChecksMode> UNUSED_EXPRESSION_CHECKS = Key.create("UNUSED_EXPRESSION_CHECKS");
  public static final Key<UnusedChecksMode> DFA_UNUSED_CHECKS = Key.create("DFA_UNUSED_CHECKS");
  public static final Key<Boolean> DFA_UNREACHABLE_CODE = Key.create("DFA_UNREACHABLE_CODE");
}
