/*
 * Checks the completion auto-popup in C++ code: typing cou after a declaration of counter should
 * show a popup, and typing qz should not.
 */
package com.jetbrains.cidr.lang.completion;

import com.jetbrains.cidr.lang.CLanguageKind;

public class CidrCompletionAutoPopupTestCaseTest extends CidrCompletionAutoPopupTestCase {
  public void testPopupWithVariants() {
    assertAutoPopup("int counter;\nint x = <caret>;", "cou", CLanguageKind.CPP);
  }

  public void testNoPopupWithoutVariants() {
    assertNoPopup("int counter;\nint x = <caret>;", "qz", CLanguageKind.CPP);
  }
}
