// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution.debugger.evaluation.renderers;

public final class ValueRendererUtils {
  /** The string a rich value description shows; the stand-in debuggers give no rich descriptions, so there is none. */
  public static String extractRichValueStringContent(String description) {
    return null;
  }
}
