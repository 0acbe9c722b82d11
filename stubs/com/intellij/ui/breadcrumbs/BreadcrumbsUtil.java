// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.ui.breadcrumbs;

import com.intellij.lang.Language;

public final class BreadcrumbsUtil {
  /** The stand-in registers no breadcrumbs provider for any language. */
  public static BreadcrumbsProvider getInfoProvider(Language language) {
    return null;
  }
}
