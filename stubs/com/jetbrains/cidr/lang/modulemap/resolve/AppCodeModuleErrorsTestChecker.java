// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in language engine reads no module maps, so it reports no module errors to disable.
package com.jetbrains.cidr.lang.modulemap.resolve;

import com.intellij.openapi.Disposable;

public final class AppCodeModuleErrorsTestChecker {
  public static final AppCodeModuleErrorsTestChecker INSTANCE = new AppCodeModuleErrorsTestChecker();

  public void disable(Disposable parentDisposable) {
  }
}
