/*
 * Assertion helpers for tests of how project files fall into C-family search scopes. File helpers
 * check membership in the project sources scope, the generated-source flag and the explicitly
 * specified source list; element helpers apply a boolean scope predicate to a PSI element.
 * doTestScopes checks eight elements against three OCSearchScopeService predicates with a fixed
 * table of expected results, and any element passed as null is skipped.
 */
package com.jetbrains.cidr.lang.search;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CidrTestProjectDescription;
import com.jetbrains.cidr.lang.fixtures.OCCodeInsightTestCase;
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope;
import com.jetbrains.cidr.lang.search.scopes.OCSearchScopeService;
import com.jetbrains.cidr.lang.workspace.OCGeneratedSourcesFilter;

import java.util.Collection;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCSearchScopeTestCase extends OCCodeInsightTestCase {
  public OCSearchScopeTestCase(@NotNull CidrTestProjectDescription testProjectDescription) {
    super(testProjectDescription);
  }

  protected void assertInSourceScope(VirtualFile... files) {
    assertInSourceScope(false, files);
  }

  protected void assertInSourceScope(boolean generated, VirtualFile... files) {
    // Filtering collects every failing file so assertEmpty reports them together; the second check
    // requires each file's generated-source flag to equal the generated argument, which the
    // one-argument overload passes as false.
    assertEmpty(ContainerUtil.filter(files, each -> !OCSearchScope.getProjectSourcesScope(getProject()).contains(each)));
    assertEmpty(ContainerUtil.filter(files, each -> OCGeneratedSourcesFilter.isGeneratedSource(getProject(), each) != generated));
  }

  protected void assertInExplicitSourceScope(VirtualFile... files) {
    // The explicit source list is computed inside a blocking read action, then checked to contain
    // all given files.
    Collection<VirtualFile> explicitSources = ReadAction.computeBlocking(() -> OCSearchScope.getExplicitlySpecifiedProjectSourceFiles(getProject()));
    assertContainsElements(explicitSources, files);
  }

  protected void assertNotInSourceScope(VirtualFile... files) {
    assertEmpty(ContainerUtil.filter(files, each -> OCSearchScope.getProjectSourcesScope(getProject()).contains(each)));
    // Unlike assertInSourceScope, the negative check also requires absence from the explicitly
    // specified source list.
    assertNotInExplicitSourceScope(files);
  }

  protected void assertNotInExplicitSourceScope(VirtualFile... files) {
    Collection<VirtualFile> explicitSources = ReadAction.computeBlocking(() -> OCSearchScope.getExplicitlySpecifiedProjectSourceFiles(getProject()));
    assertDoesntContain(explicitSources, files);
  }

  protected static void doTestScopes(@NotNull Project project,
                                     PsiElement in_project,
                                     PsiElement in_project_in_sources,
                                     PsiElement in_project_in_generated_sources,
                                     PsiElement in_sources_in_libraries,
                                     PsiElement in_libraries,
                                     PsiElement in_libraries_in_project,
                                     PsiElement in_libraries_in_project_in_sources,
                                     PsiElement not_in_project) {
    // Expected table: in_project and not_in_project are in none of the three scopes; each element
    // with sources in its name, and the generated one, is in project sources only, while
    // in_libraries and in_libraries_in_project are in libraries only.
    OCSearchScopeService scopeService = OCSearchScopeService.getInstance(project);

    assertNotInScope(in_project, scopeService::isInProjectSources);
    assertInScope(in_project_in_sources, scopeService::isInProjectSources);
    assertInScope(in_project_in_generated_sources, scopeService::isInProjectSources);
    assertInScope(in_sources_in_libraries, scopeService::isInProjectSources);
    assertNotInScope(in_libraries, scopeService::isInProjectSources);
    assertNotInScope(in_libraries_in_project, scopeService::isInProjectSources);
    assertInScope(in_libraries_in_project_in_sources, scopeService::isInProjectSources);
    assertNotInScope(not_in_project, scopeService::isInProjectSources);

    // The expectations here equal the union of the project-sources and libraries expectations: an
    // element is true exactly when one of the other two predicates expects true.
    assertNotInScope(in_project, scopeService::isInProjectSourcesOrLibraries);
    assertInScope(in_project_in_sources, scopeService::isInProjectSourcesOrLibraries);
    assertInScope(in_project_in_generated_sources, scopeService::isInProjectSourcesOrLibraries);
    assertInScope(in_sources_in_libraries, scopeService::isInProjectSourcesOrLibraries);
    assertInScope(in_libraries, scopeService::isInProjectSourcesOrLibraries);
    assertInScope(in_libraries_in_project, scopeService::isInProjectSourcesOrLibraries);
    assertInScope(in_libraries_in_project_in_sources, scopeService::isInProjectSourcesOrLibraries);
    assertNotInScope(not_in_project, scopeService::isInProjectSourcesOrLibraries);


    // These expectations are disjoint from the project-sources ones, so no element is expected in
    // both, including in_libraries_in_project_in_sources, which counts as sources.
    assertNotInScope(in_project, scopeService::isInLibraries);
    assertNotInScope(in_project_in_sources, scopeService::isInLibraries);
    assertNotInScope(in_project_in_generated_sources, scopeService::isInLibraries);
    assertNotInScope(in_sources_in_libraries, scopeService::isInLibraries);
    assertInScope(in_libraries, scopeService::isInLibraries);
    assertInScope(in_libraries_in_project, scopeService::isInLibraries);
    assertNotInScope(in_libraries_in_project_in_sources, scopeService::isInLibraries);
    assertNotInScope(not_in_project, scopeService::isInLibraries);
  }

  protected static void assertInScope(@Nullable PsiElement file, Function<@NotNull PsiElement, Boolean> scopeCheck) {
    assertScope(true, file, scopeCheck);
  }

  protected static void assertNotInScope(@Nullable PsiElement file, Function<@NotNull PsiElement, Boolean> scopeCheck) {
    assertScope(false, file, scopeCheck);
  }

  protected static void assertScope(boolean expected, @Nullable PsiElement file, Function<@NotNull PsiElement, Boolean> scopeCheck) {
    // A null element skips the check, letting callers omit any of the eight cases they have no
    // file for.
    if (file == null) return;
    assertEquals(expected, scopeCheck.apply(file).booleanValue());
  }
}
