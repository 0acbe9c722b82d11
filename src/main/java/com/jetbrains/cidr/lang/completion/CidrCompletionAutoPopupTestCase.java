/*
 * Base for tests that check whether typing some input makes the completion popup open by itself.
 * Both public checks go through one private helper that hands the fixture an expected-popup flag,
 * and every test body is wrapped so auto-popup is switched on and the test does not run on the
 * dispatch thread.
 */
package com.jetbrains.cidr.lang.completion;

import com.intellij.util.ThrowableRunnable;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.fixtures.OCCodeInsightTestCase;

import org.jetbrains.annotations.NotNull;

public abstract class CidrCompletionAutoPopupTestCase extends OCCodeInsightTestCase {

  public CidrCompletionAutoPopupTestCase() {
    super("projects/empty");
  }

  public void assertAutoPopup(String input, String shiftedStatement, OCLanguageKind languageKind) {
    assertAutoPopup(input, shiftedStatement, languageKind, true);
  }

  public void assertNoPopup(String input, String shiftedStatement, OCLanguageKind languageKind) {
    assertAutoPopup(input, shiftedStatement, languageKind, false);
  }

  /**
   * The flag is the only difference between the two public checks: true expects a popup, false
   * expects none.
   */
  private void assertAutoPopup(String input, String shiftedStatement, OCLanguageKind languageKind, boolean shouldPopup) {
    myCodeInsightFixture.assertAutoPopup(input, shiftedStatement, languageKind, shouldPopup);
  }

  /**
   * Every test body runs with completion auto-popup enabled.
   */
  @Override
  protected void runTestRunnable(@NotNull ThrowableRunnable<Throwable> testRunnable) throws Throwable {
    myCodeInsightFixture.runWithAutoPopupEnabled(testRunnable);
  }

  @Override
  protected boolean runInDispatchThread() {
    return false;
  }
}
