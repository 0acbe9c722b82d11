// Stand-in for the host IDE's class; holds only the members this project calls.
// The test-mode flags of the rich presentation of values; the stand-in presents no values, so nothing reads them.
package com.jetbrains.cidr.execution.debugger.evaluation;

import com.intellij.openapi.util.Key;

public final class CidrRichValuePresentation {
  public static final Key<Boolean> RENDER_UI_VALUE = Key.create("CidrRichValuePresentation.RENDER_UI_VALUE");
  public static final Key<Boolean> COPY_SECONDARY_HEX_VALUE = Key.create("CidrRichValuePresentation.COPY_SECONDARY_HEX_VALUE");
}
