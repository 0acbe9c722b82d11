// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in cancels nothing, so every section is non-cancelable: the computation just runs.
package com.intellij.openapi.progress;

import com.intellij.openapi.util.ThrowableComputable;

public final class Cancellation {
  public static <T, E extends Throwable> T computeInNonCancelableSection(ThrowableComputable<T, E> computable) throws E {
    return computable.compute();
  }
}
