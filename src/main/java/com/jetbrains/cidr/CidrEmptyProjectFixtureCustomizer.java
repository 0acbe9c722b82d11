/*
 * Gives every customizer hook an empty body, so a project fixture that uses it prepares no
 * language services, waits for no symbols and never asks to open its project anew.
 */
package com.jetbrains.cidr;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A customizer that prepares nothing. */
public class CidrEmptyProjectFixtureCustomizer implements CidrProjectFixtureCustomizer {
  @Override
  public void preSetUp() {
  }

  @Override
  public void preTearDown() {
  }

  @Override
  public void setShouldBuildTablesInTests() {
  }

  @Override
  public void beforeInitializing() {
  }

  /**
   * False keeps a project that is already open as it is, whatever its fixtures now ask for.
   */
  @Override
  public boolean shouldReinitialize() {
    return false;
  }

  @Override
  public void waitForSymbols(@NotNull Project project) {
  }

  @Override
  public void rebuildSymbolsIfNeeded(@NotNull Project project) {
  }

  @Override
  public void resetSymbols(@NotNull Project project, @NotNull PsiFile psiFile, boolean hasMacro) {
  }

  @Override
  public void logStats(@NotNull Logger logger) {
  }

  @Override
  public void assertScopeExt(@NotNull StringBuilder message, int mask, @NotNull List<VirtualFile> files) {
  }

  /**
   * Empty, so nothing is appended to the project's description in the log.
   */
  @NotNull
  @Override
  public String getDescription() {
    return "";
  }
}
