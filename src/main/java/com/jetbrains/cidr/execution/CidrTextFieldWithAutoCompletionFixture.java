package com.jetbrains.cidr.execution;

import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.ui.TextFieldWithAutoCompletion;
import com.jetbrains.cidr.CidrProjectDependentFixtureBase;

import org.jetbrains.annotations.NotNull;

/**
 * Completion of the given type in a text field with completion. The field belongs to something that exists only once
 * the project is open, such as a run configuration editor, so it is asked for then.
 */
public abstract class CidrTextFieldWithAutoCompletionFixture implements CidrProjectDependentFixtureBase {
  protected CidrTextFieldWithAutoCompletionFixture(@NotNull CompletionType completionType) {
  }

  protected abstract TextFieldWithAutoCompletion createTextFieldWithCompletion();

  @Override
  public void afterProjectOpened() {
    // Made only after the project opens, since what owns the field does not exist before. The
    // field returned is not kept.
    createTextFieldWithCompletion();
  }

  /**
   * Nothing is made here, so nothing needs undoing on close.
   */
  @Override
  public void beforeProjectClosed() {
  }
}
