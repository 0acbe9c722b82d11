package com.jetbrains.cidr;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.testFramework.RunAll;
import com.intellij.util.ThrowableRunnable;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceImpl;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A test project: copied from the test data into a temporary folder, opened, loaded by the subclass into its workspace
 * T, reopened, closed and deleted. The fixtures that depend on the project are told when it opens, in the order they
 * were added, and before it closes, in the reverse order; one added while the project is open is told at once, and
 * one removed while it is open is told that it closes. The customizer is asked what to open the project with each time
 * it opens, so that fixtures added after setUp count.
 */
public abstract class CidrProjectFixture<T> {
  public enum CleanProjectOption {
    /** The project is closed and its copy deleted when the test ends. */
    CLEAN_FOR_TESTCASE,
    /**
     * The project stays open when the test ends, for a later test to go on with through the same fixture, as the tests of
     * a regression chain do; what is still open when the run ends is closed then.
     */
    KEEP_FOR_NEXT_TEST
  }

  private static final Logger LOG = Logger.getInstance(CidrProjectFixture.class);
  /** The fixtures whose project is open, so that what a test left open can still be closed at the end of the run. */
  private static final Set<CidrProjectFixture<?>> ourOpenFixtures = ConcurrentHashMap.newKeySet();

  @NotNull protected final CidrTestDataFixture myTestDataFixture;
  /**
   * Kept in the order added: openProject tells them in this order, closeProject in the reverse
   * one.
   */
  private final List<CidrProjectDependentFixtureBase> myDependentFixtures = new ArrayList<>();
  @NotNull private CidrProjectFixtureCustomizer myCustomizer = new CidrEmptyProjectFixtureCustomizer();
  @NotNull private CleanProjectOption myCleanProjectOption = CleanProjectOption.CLEAN_FOR_TESTCASE;
  private String myTestName;
  private CidrTestProjectDescription myDescription;
  /**
   * Set by initProject and cleared by closeProjectAndCleanup, as are myProjectFile and
   * myDescription.
   */
  private File myCopyRoot;
  private Path myProjectFile;
  /**
   * Non-null exactly while the project is open; every check of whether it is open goes by this
   * field.
   */
  private Project myProject;
  private T myWorkspace;
  private Disposable myTestRootDisposable;

  protected CidrProjectFixture(@NotNull CidrTestDataFixture testDataFixture) {
    myTestDataFixture = testDataFixture;
  }

  /** Loads the project file, in the copy, into the opened project and answers the workspace it makes. */
  @NotNull
  protected abstract T loadWorkspace(@NotNull Project project, @NotNull Path projectFile) throws Exception;

  /**
   * Also closes projects kept by KEEP_FOR_NEXT_TEST; one failure is printed and does not stop the
   * others. Iterates over a copy, as closing removes each fixture from the set.
   */
  public static void cleanupStatics() {
    for (CidrProjectFixture<?> each : List.copyOf(ourOpenFixtures)) {
      try {
        each.closeProjectAndCleanup();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void setUp(@NotNull String testClassName, @NotNull String testName) throws Exception {
    // Used only in the log line written when the project opens.
    myTestName = testClassName + "." + testName;
    myCustomizer.preSetUp();
  }

  public void tearDown() throws Exception {
    // RunAll runs every step even if an earlier one throws and rethrows afterwards, so a failing
    // preTearDown still leaves the project closed.
    RunAll.runAll(
      () -> myCustomizer.preTearDown(),
      () -> {
        // Disposed before the project closes, so what the test registered goes away while the
        // project still exists.
        if (myTestRootDisposable != null) Disposer.dispose(myTestRootDisposable);
        myTestRootDisposable = null;
      },
      () -> {
        // With KEEP_FOR_NEXT_TEST the project and its copy stay for the next test; cleanupStatics
        // closes them at the end of the run.
        if (myCleanProjectOption == CleanProjectOption.CLEAN_FOR_TESTCASE) closeProjectAndCleanup();
      });
  }

  /** Disposed when the test ends. */
  @NotNull
  public Disposable getTestRootDisposable() {
    // Made on first use; after tearDown disposes it, the next call makes a new one.
    if (myTestRootDisposable == null) myTestRootDisposable = Disposer.newDisposable();
    return myTestRootDisposable;
  }

  @NotNull
  public CidrProjectFixtureCustomizer getCustomizer() {
    return myCustomizer;
  }

  public void setCustomizer(@NotNull CidrProjectFixtureCustomizer customizer) {
    // Set it before setUp, since setUp calls preSetUp on the customizer in place at that moment.
    myCustomizer = customizer;
  }

  public void setCleanProjectOption(@NotNull CleanProjectOption option) {
    myCleanProjectOption = option;
  }

  /** The folders the project's files are read from: the temporary copies and the test data. */
  public void collectAllowedRoots(@NotNull List<String> roots) {
    roots.add(System.getProperty("java.io.tmpdir"));
    roots.add(CidrPathManager.getCidrSourcesRoot().toString());
  }

  public void addProjectDependentFixture(@NotNull CidrProjectDependentFixtureBase fixture) throws Exception {
    myDependentFixtures.add(fixture);
    // A fixture added while the project is open is told at once, as it missed the opening.
    if (myProject != null) fixture.afterProjectOpened();
  }

  public void removeProjectDependentFixture(@NotNull CidrProjectDependentFixtureBase fixture) throws Exception {
    // Told only if it was in the list and the project is open, so it is never told again by
    // closeProject and never about a project it did not see open.
    if (myDependentFixtures.remove(fixture) && myProject != null) fixture.beforeProjectClosed();
  }

  @NotNull
  public List<CidrProjectDependentFixtureBase> getDependentFixture() {
    // A read-only view that follows later adds and removes.
    return Collections.unmodifiableList(myDependentFixtures);
  }

  /**
   * Copies the project and opens it if the description says so. The same project, already open, is kept unless the
   * customizer asks for it to be opened anew.
   */
  public void initProject(@NotNull CidrTestProjectDescription description) throws Exception {
    // The project is copied anew when none is open, another is named, or the customizer asks; the
    // openProject flag is not compared.
    if (isProjectAlreadyOpened(description.relativeProjectPath, description.pathToCopy) && !myCustomizer.shouldReinitialize()) {
      return;
    }
    // What was open and its copy go before the new copy is made.
    closeProjectAndCleanup();
    File projectPath = myTestDataFixture.getTestDataFile(description.relativeProjectPath);
    // With no pathToCopy the project's folder is copied: the path itself if it is a folder, else
    // the folder holding the project file.
    File source = description.pathToCopy != null ? myTestDataFixture.getTestDataFile(description.pathToCopy)
                                                 : projectPath.isDirectory() ? projectPath : projectPath.getParentFile();
    // The copy is the project fixture's to delete, as the project may outlive the test (KEEP_FOR_NEXT_TEST).
    myCopyRoot = myTestDataFixture.createTempIODir(false);
    File copy = myTestDataFixture.copyTestData(source, myCopyRoot);
    // The project file's place in the copy: source data/p, project data/p/sub/project.yaml and
    // copy C give C/sub/project.yaml; a project folder equal to the source gives C itself.
    myProjectFile = copy.toPath().resolve(source.toPath().relativize(projectPath.toPath()));
    myDescription = description;
    // With openProject false only the copy is made, and openProject must be called later.
    if (description.openProject) openProject();
  }

  public boolean isProjectAlreadyOpened(@NotNull String relativeProjectPath, @Nullable String pathToCopy) {
    return myProject != null && myDescription.sameProject(relativeProjectPath, pathToCopy);
  }

  public boolean isProjectOpened() {
    return myProject != null;
  }

  public void openProject() throws Exception {
    openProject(false);
  }

  /** Opens the copied project; with reopen, a project that is open is closed first. */
  public void openProject(boolean reopen) throws Exception {
    // Closing here keeps the copy, so the project opens again from what it left on disk.
    if (reopen) closeProject();
    // Opening an open project is refused; pass reopen to close it first.
    if (myProject != null) throw new IllegalStateException("Project is open already: " + myProject);
    if (myProjectFile == null) throw new IllegalStateException("No project: call initProject first");
    // Asked on every opening, so fixtures added since the last one count; beforeInitializing
    // records what shouldReinitialize compares against later.
    myCustomizer.setShouldBuildTablesInTests();
    myCustomizer.beforeInitializing();
    LOG.info("Opening " + myDescription + " for " + myTestName + myCustomizer.getDescription());
    // Opens the project's folder; the workspace is loaded from the project file next.
    myProject = ProjectManager.getInstance().loadAndOpenProject(getProjectIODir().toString());
    // Registered right after opening, before loading can throw, so cleanupStatics can still close
    // a project whose workspace failed to load.
    ourOpenFixtures.add(this);
    myWorkspace = loadWorkspace(myProject, myProjectFile);
    // Symbols are ready before dependent fixtures are told of the opening.
    myCustomizer.waitForSymbols(myProject);
    myCustomizer.rebuildSymbolsIfNeeded(myProject);
    myCustomizer.logStats(LOG);
    // Iterates over a copy, as a fixture may add or remove fixtures while it is told.
    for (CidrProjectDependentFixtureBase each : List.copyOf(myDependentFixtures)) each.afterProjectOpened();
  }

  /** Closes the project, keeping its copy; the stand-in project keeps no state beyond its files to save. */
  public void saveAndCloseProject() throws Exception {
    closeProject();
  }

  public void closeProject() throws Exception {
    // Closing a closed project does nothing.
    if (myProject == null) return;
    List<ThrowableRunnable<?>> actions = new ArrayList<>();
    // Dependents are told in reverse order of adding, then the project closes; RunAll goes on past
    // a failing fixture, so the project still closes.
    for (CidrProjectDependentFixtureBase each : myDependentFixtures.reversed()) actions.add(each::beforeProjectClosed);
    actions.add(() -> ProjectManager.getInstance().closeAndDispose(myProject));
    try {
      RunAll.runAll(actions.toArray(new ThrowableRunnable<?>[0]));
    }
    finally {
      // Cleared even if closing threw, so the fixture counts as closed and a later openProject is
      // not refused.
      myProject = null;
      myWorkspace = null;
      ourOpenFixtures.remove(this);
    }
  }

  public void closeProjectAndCleanup() throws Exception {
    try {
      closeProject();
    }
    finally {
      // The copy is deleted even if closing threw; with myProjectFile cleared, getProjectIODir
      // refuses until initProject runs again.
      if (myCopyRoot != null) FileUtil.delete(myCopyRoot);
      myCopyRoot = null;
      myProjectFile = null;
      myDescription = null;
    }
  }

  @NotNull
  public Project getProject() {
    if (myProject == null) throw new IllegalStateException("No project is open");
    return myProject;
  }

  @NotNull
  public T getWorkspace() {
    if (myWorkspace == null) throw new IllegalStateException("No project is open");
    return myWorkspace;
  }

  /** The first configuration of the project's language workspace. */
  @NotNull
  public OCResolveConfiguration getFirstResolveConfiguration() {
    // Throws if the workspace has no configuration, as getFirst does on an empty list.
    return getProject().getService(OCWorkspaceImpl.class).getConfigurations().getFirst();
  }

  /** The compiler that the project's first configuration to name one names; GCC, which builds the rest, when none does. */
  @NotNull
  public OCCompilerKind getCompilerType() {
    for (OCResolveConfiguration each : getProject().getService(OCWorkspaceImpl.class).getConfigurations()) {
      // Only the C++ settings of each configuration are asked.
      OCCompilerKind kind = each.getCompilerSettings(CLanguageKind.CPP, null).getCompilerKind();
      if (kind != null) return kind;
    }
    return OCCompilerKind.GCC;
  }

  @NotNull
  public Path getProjectIODir() {
    if (myProjectFile == null) throw new IllegalStateException("No project: call initProject first");
    // The project path itself if it is a folder, else the folder holding the project file.
    return myProjectFile.toFile().isDirectory() ? myProjectFile : myProjectFile.getParent();
  }

  @NotNull
  public VirtualFile getProjectDir() {
    // Refreshed so that files written to disk since the last refresh are found.
    return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(getProjectIODir().toFile());
  }

  @Nullable
  public VirtualFile findProjectSubFile(@NotNull String relativePath) {
    // Null when no file exists at the path.
    return getProjectDir().findFileByRelativePath(relativePath);
  }

  /** The file at the path in the project's copy, whether it exists or not. */
  @NotNull
  public File findProjectSubIOFile(@NotNull String relativePath) {
    return getProjectIODir().resolve(relativePath).toFile();
  }

  @Nullable
  public PsiFile findProjectSubPsiFile(@NotNull String relativePath) {
    VirtualFile file = findProjectSubFile(relativePath);
    // Null when the file is missing or has no PSI.
    return file == null ? null : PsiManager.getInstance(getProject()).findFile(file);
  }

  @NotNull
  public PsiFile getProjectSubPsiFile(@NotNull String relativePath) {
    PsiFile file = findProjectSubPsiFile(relativePath);
    if (file == null) throw new AssertionError("No file " + relativePath + " in " + getProjectIODir());
    return file;
  }

  /** The files whose presence in the scope differs from what is expected, a line each; empty when none. */
  @NotNull
  public static String assertScope(@NotNull GlobalSearchScope scope, @NotNull String name, boolean expected,
                                   @NotNull List<VirtualFile> files) {
    StringBuilder message = new StringBuilder();
    for (VirtualFile file : files) {
      // Each file is checked on its own; an empty list gives an empty string.
      if (scope.contains(file) != expected) {
        // For example "/p/a.cpp is not in project" when a file expected in the scope named project
        // is absent.
        message.append(file.getPath()).append(expected ? " is not in " : " is in ").append(name).append('\n');
      }
    }
    return message.toString();
  }
}
