// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.types;

public enum OCNullability {
  UNSPECIFIED, NONNULL, NULLABLE
}
