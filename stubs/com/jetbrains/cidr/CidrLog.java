// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr;

import com.intellij.openapi.diagnostic.Logger;

public final class CidrLog {
  public static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr");
}
