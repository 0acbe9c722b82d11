package com.jetbrains.cidr;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The hooks through which a {@link CidrProjectFixture} prepares the language services of its project: called in setUp
 * and tearDown, and each time the project opens (after all dependent fixtures are added).
 */
public interface CidrProjectFixtureCustomizer {
  /**
   * Called from setUp, before any project opens.
   */
  void preSetUp();

  /**
   * Called first in tearDown, before the test's disposable is disposed and the project closed.
   */
  void preTearDown();

  /** Settles what the project is opened with; called before it opens. */
  void setShouldBuildTablesInTests();

  /** Records what the project is about to be opened with, for {@link #shouldReinitialize()}. */
  void beforeInitializing();

  /** Whether an open project must be opened anew to meet what its fixtures now ask for. */
  boolean shouldReinitialize();

  /**
   * Called after the workspace is loaded and before dependent fixtures are told of the opening.
   */
  void waitForSymbols(@NotNull Project project);

  void rebuildSymbolsIfNeeded(@NotNull Project project);

  void resetSymbols(@NotNull Project project, @NotNull PsiFile psiFile, boolean hasMacro);

  void logStats(@NotNull Logger logger);

  void assertScopeExt(@NotNull StringBuilder message, int mask, @NotNull List<VirtualFile> files);

  /** Appended to the project's description in the log. */
  @NotNull
  String getDescription();
}
