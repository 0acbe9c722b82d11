/*
 * Drives C-family code insight tests by wrapping the platform's CodeInsightTestFixture around a
 * project owned by a CidrProjectFixture. The lifecycle has a fixed order: setUp registers with the
 * project fixture, afterProjectOpened builds the inner fixture and applies project-wide test
 * settings, and beforeProjectClosed restores or deletes the files the test touched before tearing
 * the inner fixture down. The configureByText family writes text into a new or an existing project
 * file and records it in myCreatedFiles or myUpdatedFiles so cleanup can undo it, then adds the
 * file to the project and resets its caches. The checking helpers run annotators and inspections
 * into annotation holders and render completion items, icons, usages, folding, macro definitions
 * and includes as strings or value objects. Those value objects are then compared with expected
 * values, some of which use wildcard equality.
 */
package com.jetbrains.cidr;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.codeInsight.completion.CodeCompletionHandlerBase;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.daemon.GutterMark;
import com.intellij.codeInsight.daemon.impl.DaemonProgressIndicator;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.codeInspection.InspectionEngine;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.IntentionWrapper;
import com.intellij.codeInspection.LocalInspectionEP;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.QuickFix;
import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.codeInspection.ex.LocalInspectionToolWrapper;
import com.intellij.codeInspection.incorrectFormatting.IncorrectFormattingInspection;
import com.intellij.codeInspection.longLine.LongLineInspection;
import com.intellij.execution.TestStateStorage;
import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.find.FindManager;
import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.find.findUsages.FindUsagesManager;
import com.intellij.find.findUsages.FindUsagesOptions;
import com.intellij.find.impl.FindManagerImpl;
import com.intellij.grazie.spellcheck.GrazieSpellCheckingInspection;
import com.intellij.icons.AllIcons;
import com.intellij.ide.actions.SearchEverywhereClassifier;
import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lang.Language;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.navigation.ChooseByNameContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.impl.InconsistentLineSeparatorsInspection;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.impl.CoreProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentIterator;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.impl.ElementBase;
import com.intellij.psi.impl.PsiManagerEx;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.EdtTestUtil;
import com.intellij.testFramework.IndexingTestUtil;
import com.intellij.testFramework.PlatformTestUtil;
import com.intellij.testFramework.TestDataFile;
import com.intellij.testFramework.UsefulTestCase;
import com.intellij.testFramework.fixtures.CodeInsightTestFixture;
import com.intellij.testFramework.fixtures.CodeInsightTestUtil;
import com.intellij.testFramework.fixtures.CompletionAutoPopupTester;
import com.intellij.testFramework.fixtures.IdeaProjectTestFixture;
import com.intellij.testFramework.fixtures.TempDirTestFixture;
import com.intellij.testFramework.fixtures.impl.CodeInsightTestFixtureImpl;
import com.intellij.testFramework.fixtures.impl.TempDirTestFixtureImpl;
import com.intellij.ui.DeferredIcon;
import com.intellij.ui.LayeredIcon;
import com.intellij.ui.RetrievableIcon;
import com.intellij.ui.breadcrumbs.BreadcrumbsProvider;
import com.intellij.ui.breadcrumbs.BreadcrumbsUtil;
import com.intellij.ui.components.breadcrumbs.Crumb;
import com.intellij.ui.icons.RowIcon;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.PairProcessor;
import com.intellij.util.ReflectionUtil;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.execution.testing.CidrTestListUpdater;
import com.jetbrains.cidr.execution.testing.CidrTestUtil;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.OCFileType;
import com.jetbrains.cidr.lang.OCFileTypeHelpers;
import com.jetbrains.cidr.lang.OCLanguage;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageStandard;
import com.jetbrains.cidr.lang.OCLanguageUtils;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileActionBase;
import com.jetbrains.cidr.lang.daemon.OCBasicHighlighter;
import com.jetbrains.cidr.lang.daemon.OCHiddenNonVirtualFunctionAnnotator;
import com.jetbrains.cidr.lang.daemon.OCProblemGroup;
import com.jetbrains.cidr.lang.inspections.CidrInspectionToolProvider;
import com.jetbrains.cidr.lang.inspections.OCChecksSettings;
import com.jetbrains.cidr.lang.preprocessor.OCFileActiveConfigurationCache;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext;
import com.jetbrains.cidr.lang.preprocessor.OCResolveRootAndConfigurationCache;
import com.jetbrains.cidr.lang.psi.OCDeclaration;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCElement;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCIncludeDirective;
import com.jetbrains.cidr.lang.psi.OCLiteralExpression;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCPsiFile;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCReferenceExpression;
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator;
import com.jetbrains.cidr.lang.psi.OCTypeElement;
import com.jetbrains.cidr.lang.psi.visitors.OCRecursiveVisitor;
import com.jetbrains.cidr.lang.quickfixes.OCImportSymbolFix;
import com.jetbrains.cidr.lang.refactoring.changeSignature.OCChangeSignatureProcessor;
import com.jetbrains.cidr.lang.settings.OCCodeStyleSettings;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolReference;
import com.jetbrains.cidr.lang.symbols.cpp.OCMacroSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTable;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;
import com.jetbrains.cidr.lang.types.OCReferenceType;
import com.jetbrains.cidr.lang.types.OCReferenceTypeBuilder;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.visitors.OCTypeCloneVisitor;
import com.jetbrains.cidr.lang.util.ClangdCommonUtil;
import com.jetbrains.cidr.lang.util.OCElementFactory;
import com.jetbrains.cidr.lang.util.OCElementUtil;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeaturesHelper;

import icons.CidrLangIcons;
import icons.CidrProjectModelIcons;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Icon;

import junit.framework.AssertionFailedError;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * Holds two kinds of shared state: the inner CodeInsightTestFixture, which exists only between
 * afterProjectOpened and beforeProjectClosed, and the bookkeeping of files created or overwritten
 * during a test. Nearly every helper goes through getFixture() and therefore needs that window to
 * be open.
 */
public class CidrCodeInsightFixture implements CidrProjectDependentFixture, CidrCodeInsightFixtureMarker {

  /**
   * Owns the project. This fixture reads the project, its IO directory and its customizer from
   * here rather than keeping its own copies.
   */
  @NotNull
  protected CidrProjectFixture<?> myProjectFixture;
  /**
   * Performs the actual add and remove of files in the project model for addFileToProject and
   * removeFileFromProject.
   */
  @NotNull
  protected CidrCodeInsightFixtureAdapter<?> myProjectAdapter;

  /**
   * Created in afterProjectOpened and set back to null by setFixture(null) in beforeProjectClosed;
   * getFixture() asserts that it is non-null.
   */
  @Nullable
  protected CodeInsightTestFixture myFixture;
  /**
   * Created from the inner fixture at the end of afterProjectOpened, so typeWithPauses and
   * runWithAutoPopupEnabled work only after that point.
   */
  @Nullable
  private CompletionAutoPopupTester myCompletionAutoPopupTester;

  /**
   * Root directory for loadFile and configureByFile(testName). When it is non-null it is also
   * passed to the inner fixture as its test data path.
   */
  @Nullable
  private final String myTestFilesPath;
  @Nullable
  private String myTestFilesExtension;

  /**
   * Files that configureByText or addFileToProject created. deleteCreatedFiles removes them from
   * the project and deletes them from disk.
   */
  private final Set<VirtualFile> myCreatedFiles = new HashSet<>();
  /**
   * Maps each pre-existing file that a test overwrote to the text it had before its first
   * overwrite. doWriteToExistingFile uses putIfAbsent, so repeated overwrites still restore the
   * original content.
   */
  private final Map<VirtualFile, String> myUpdatedFiles = new HashMap<>();

  /**
   * Import line that textForExpression prepends and that the new-file factory substitutes for the
   * framework import.
   */
  public static final String FND = "#import \"foundation.h\"\n";
  public static final String SIZE_T_DEFINITION = "typedef unsigned int size_t; namespace std { typedef unsigned int size_t; }\n";
  public static final Key<Object> DISABLE_CLANG_ERRORS = Key.create("DISABLE_CLANG_ERRORS");
  public static final Key<Object> ENABLE_CLANG_WARNINGS = Key.create("DISABLE_CLANG_WARNINGS");

  public CidrCodeInsightFixture(@NotNull CidrProjectFixture<?> projectFixture,
                                @NotNull CidrCodeInsightFixtureAdapter<?> projectAdapter) {
    // Leaves the test data path and extension null, so setFixture keeps the inner fixture's own
    // default test data path.
    this(projectFixture, projectAdapter, null, null);
  }

  public CidrCodeInsightFixture(@NotNull CidrProjectFixture<?> projectFixture,
                                @NotNull CidrCodeInsightFixtureAdapter<?> projectAdapter,
                                @Nullable String testFilesPath,
                                @Nullable String testFilesExtension) {
    myProjectFixture = projectFixture;
    myProjectAdapter = projectAdapter;
    myTestFilesPath = testFilesPath;
    myTestFilesExtension = testFilesExtension;
  }

  /**
   * Returns fresh annotator instances on every call. runAnnotators applies them in array order,
   * and their annotations are appended in that order.
   */
  public Annotator @NotNull [] getTestAnnotators() {
    return new Annotator[]{
      new OCBasicHighlighter(),
      new OCHiddenNonVirtualFunctionAnnotator()
    };
  }

  /**
   * Trackers are notified from prepareVirtualFile for each file the inner fixture prepares, and
   * also for existing files that are reused by configureByText or addFileToProject.
   */
  public void addFileTracker(@NotNull FileTracker tracker) {
    myFileCreationTrackers.add(tracker);
  }

  public void removeFileTracker(@NotNull FileTracker tracker) {
    myFileCreationTrackers.remove(tracker);
  }


  /**
   * Receives one callback per file that is prepared or reused. Callbacks are made in the order the
   * trackers were added.
   */
  public interface FileTracker {
    void onCreated(@NotNull VirtualFile file);
  }

  private final List<FileTracker> myFileCreationTrackers = new ArrayList<>();

  @Nullable
  public String getTestFilesPath() {
    return myTestFilesPath;
  }

  @Override
  public void setUp() throws Exception {
    // Registers this fixture with the project fixture and disables test-list scheduling. tearDown
    // undoes both steps.
    myProjectFixture.addProjectDependentFixture(this);
    CidrTestListUpdater.setSchedulingDisabledInTests(true);
  }

  @NotNull
  @Override
  public FileSymbolTablesCache.SymbolsProperties.SymbolsKind shouldBuildSymbolTables() {
    // Asks for symbol tables to be built only for files that are actually used, not for every file
    // in the project.
    return FileSymbolTablesCache.SymbolsProperties.SymbolsKind.ONLY_USED;
  }

  @Override
  public void tearDown() throws Exception {
    myProjectFixture.removeProjectDependentFixture(this);
    // Passes null rather than false, which clears the override instead of forcing scheduling on.
    CidrTestListUpdater.setSchedulingDisabledInTests(null);
  }

  @Override
  public void afterProjectOpened() throws Exception {
    // Adapts the already-open project to the IdeaProjectTestFixture interface. setUp and tearDown
    // are empty because the CidrProjectFixture owns the project's lifecycle, and getModule assumes
    // that the project has at least one module.
    final IdeaProjectTestFixture ideaProjectTestFixture = new IdeaProjectTestFixture() {
      @Override
      public @NotNull Project getProject() {
        return myProjectFixture.getProject();
      }
      @Override
      public com.intellij.openapi.module.Module getModule() {
        return ModuleManager.getInstance(getProject()).getModules()[0];
      }
      @Override
      public void setUp() {
      }
      @Override
      public void tearDown() {
      }
    };

    // Roots the inner fixture's temporary directory at the project IO directory, so files the
    // inner fixture creates land inside the project tree. This is what lets addFileToProject
    // attach them to the project.
    final TempDirTestFixtureImpl dirTestFixture = new TempDirTestFixtureImpl() {

      @Override
      @NotNull
      protected Path getTempHome() {
        ManagingFS.getInstance();
        return myProjectFixture.getProjectIODir();
      }
      @NotNull
      @Override
      public Path createTempFile(@NotNull String path) throws IOException {
        // Creates an empty file at the given path under that project directory.
        return createEmptyTempFile(getTempHome(), path);
      }
    };

    // setFixture tears down any previous inner fixture before it sets up this one.
    setFixture(createTestFixture(ideaProjectTestFixture, dirTestFixture));

    final Project project = getProject();

    // Starts every test from reset compiler features and with the unused-code and unreachable-code
    // checks turned off. beforeProjectClosed clears each of these keys again.
    OCCompilerFeatures.resetFeatures(project);
    project.putUserData(OCChecksSettings.UNUSED_CHECKS, OCChecksSettings.UnusedChecksMode.DISABLED);
    project.putUserData(OCChecksSettings.UNUSED_EXPRESSION_CHECKS, OCChecksSettings.UnusedChecksMode.DISABLED);
    project.putUserData(OCChecksSettings.DFA_UNUSED_CHECKS, OCChecksSettings.UnusedChecksMode.DISABLED);
    project.putUserData(OCChecksSettings.DFA_UNREACHABLE_CODE, false);

    // Turns on conflict checking for change-signature refactorings while this fixture is active.
    project.putUserData(OCChangeSignatureProcessor.CHECK_CONFLICTS, Boolean.TRUE);

    // Routes file creation by new-file actions through configureByText. The created file therefore
    // becomes the configured editor file and is tracked in myCreatedFiles for cleanup.
    project.putUserData(OCNewFileActionBase.FILE_FACTORY, new OCNewFileActionBase.FileFactory() {
      @Override
      public PsiFile createFileFromText(@NotNull final String fileName, @Nullable FileType type, @NotNull String text) {
        // Only the OC file type is expected here; any other type fails the test at once.
        UsefulTestCase.assertEquals(OCFileType.INSTANCE, type);
        try {
          // replace the Foundation framework import with the test stub header
          text = text.replaceAll("#import <Foundation/Foundation.h>\n", FND);
          return configureByText(text, fileName);
        }
        catch (Exception e) {
          // Wraps any failure in an unchecked exception because the factory method cannot declare
          // checked exceptions.
          throw new RuntimeException(e);
        }
      }
    });

    // Runs inside a write action so that cached PSI trees built before the test's settings were
    // applied are discarded. Only PsiFileImpl instances are cleared.
    WriteAction.runAndWait(() -> {
      // reset cached PSI of all loaded files
      for (final PsiFile each : PsiManagerEx.getInstanceEx(project).getFileManager().getAllCachedFiles()) {
        if (each instanceof PsiFileImpl) {
          each.clearCaches();
        }
      }
    });

    // Installs temporary test code-style settings. beforeProjectClosed drops them with
    // dropTemporarySettings.
    CodeStyle.setTemporarySettings(getProject(), CodeStyle.createTestSettings());
    getOCSettings().INTRODUCE_GENERATE_PROPERTY = true;

    // Must come after the inner fixture exists, because the tester is built around it.
    myCompletionAutoPopupTester = new CompletionAutoPopupTester(getFixture());
  }

  @NotNull
  protected CidrCodeInsightTextFixture createTestFixture(@NotNull IdeaProjectTestFixture ideaProjectTestFixture,
                                                         @NotNull TempDirTestFixtureImpl dirTestFixture) {
    return new CidrCodeInsightTextFixture(ideaProjectTestFixture, dirTestFixture);
  }

  /**
   * Inner fixture subclass that notifies the outer trackers, skips tracking of virtual file
   * pointers, and opens editors with the caret at offset 0.
   */
  protected class CidrCodeInsightTextFixture extends CodeInsightTestFixtureImpl {
    public CidrCodeInsightTextFixture(@NotNull IdeaProjectTestFixture projectFixture, @NotNull TempDirTestFixture tempDirTestFixture) {
      super(projectFixture, tempDirTestFixture);
    }

    @Override
    protected boolean shouldTrackVirtualFilePointers() {
      return false;
    }

    @Override
    protected void prepareVirtualFile(@NotNull VirtualFile file) {
      // Trackers are notified before the base class prepares the file, so they see the file in its
      // freshly created state.
      CidrCodeInsightFixture.this.prepareVirtualFile(file);
      super.prepareVirtualFile(file);
    }

    @Override
    protected @NotNull Editor createEditor(@NotNull VirtualFile file) {
      final Editor editor = super.createEditor(file);
      // Puts the caret at 0. updateCaretOffset later treats 0 as "caret not placed" and moves the
      // caret to the selection start when there is a selection.
      editor.getCaretModel().moveToOffset(0);
      return editor;
    }
  }

  private void prepareVirtualFile(@NotNull VirtualFile file) {
    for (FileTracker tracker : myFileCreationTrackers) {
      tracker.onCreated(file);
    }
  }

  /**
   * Keeps at most one inner fixture alive. The old one is torn down before the new one is stored,
   * and the test data path is set before setUp runs.
   */
  private void setFixture(@Nullable CodeInsightTestFixture fixture) throws Exception {
    if (myFixture != null) {
      myFixture.tearDown();
    }
    myFixture = fixture;
    if (myFixture != null) {
      if (myTestFilesPath != null) {
        myFixture.setTestDataPath(myTestFilesPath);
      }
      myFixture.setUp();
    }
  }

  @Override
  public void beforeProjectClosed() throws Exception {
    // Restoring and deleting files must happen first, because doWriteToExistingFile goes through
    // myFixture, which is torn down only at the end of this method.
    deleteCreatedFiles();

    final Project project = getProject();
    // Clears the project user data set in afterProjectOpened, so later tests using the same
    // project see the defaults again.
    project.putUserData(OCChecksSettings.UNUSED_CHECKS, null);
    project.putUserData(OCChecksSettings.UNUSED_EXPRESSION_CHECKS, null);
    project.putUserData(OCChecksSettings.DFA_UNUSED_CHECKS, null);
    project.putUserData(OCChecksSettings.DFA_UNREACHABLE_CODE, null);
    project.putUserData(OCChangeSignatureProcessor.CHECK_CONFLICTS, null);
    project.putUserData(OCNewFileActionBase.FILE_FACTORY, null);
    OCCompilerFeatures.resetFeatures(project);
    CodeStyle.dropTemporarySettings(project);

    // Passing null only tears down the current inner fixture; no new one is created.
    setFixture(null);
  }

  /**
   * Runs in one write action. It first writes the remembered original text back into every
   * overwritten file that is still valid, then deletes every created file. Both collections are
   * cleared afterwards, so a second call does nothing.
   */
  public void deleteCreatedFiles() {
    WriteAction.runAndWait(() -> {
      for (var each : myUpdatedFiles.entrySet()) {
        if (each.getKey().isValid()) {
          doWriteToExistingFile(each.getKey(), each.getValue());
        }
      }
      myUpdatedFiles.clear();

      for (VirtualFile each : myCreatedFiles) {
        deleteCreatedFile(each);
      }
      myCreatedFiles.clear();
    });
  }

  /**
   * Invalid files are skipped. An injected file window is unwrapped one level to its host file
   * before the file is detached from the project, its editor is closed, and it is deleted with
   * this fixture as requestor.
   */
  private void deleteCreatedFile(@NotNull VirtualFile each) {
    if (!each.isValid()) return;
    if (each instanceof VirtualFileWindow) {
      each = ((VirtualFileWindow)each).getDelegate();
    }

    // Passes false, so symbols are not reset for a file that is about to be deleted; only its PSI
    // caches are cleared.
    removeFileFromProject(each, false);
    FileEditorManager.getInstance(getProject()).closeFile(each);
    try {
      each.delete(this);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Detaches each file from the project with a forced symbol reset.
   */
  public void removeFilesFromProject(PsiFile @NotNull ... files) {
    for (PsiFile each : files) {
      removeFileFromProject(each.getVirtualFile());
    }
  }

  /**
   * Unwraps injected windows down to the real host file and hands it to the project adapter on the
   * dispatch thread under a write lock. It then resets its caches and, after the write action has
   * finished, waits until indexing is done so the file can be searched immediately.
   */
  public void addFileToProject(@NotNull VirtualFile file, boolean forceCachesReset) {
    EdtTestUtil.runInEdtAndWait(() -> ApplicationManager.getApplication().runWriteAction(() -> {
      VirtualFile fileToAdd = file;
      while (fileToAdd instanceof VirtualFileWindow) {
        fileToAdd = ((VirtualFileWindow)fileToAdd).getDelegate();
      }
      myProjectAdapter.addFileToProject(fileToAdd);
      resetFileCaches(fileToAdd, forceCachesReset);
    }));
    IndexingTestUtil.waitUntilIndexesAreReady(getProject());
  }

  /**
   * Defaults to resetting symbols. Unlike addFileToProject, it does not wait for indexes.
   */
  public void removeFileFromProject(@NotNull VirtualFile file) {
    removeFileFromProject(file, true);
  }

  public void removeFileFromProject(@NotNull VirtualFile file, boolean forceCachesReset) {
    EdtTestUtil.runInEdtAndWait(() -> ApplicationManager.getApplication().runWriteAction(() -> {
      myProjectAdapter.removeFileFromProject(file);
      resetFileCaches(file, forceCachesReset);
    }));
  }

  @NotNull
  public CodeStyleSettings getCodeStyleSettings() {
    return CodeStyle.getSettings(getProject());
  }

  @NotNull
  public CommonCodeStyleSettings getOCCommonSettings() {
    return getCodeStyleSettings().getCommonSettings(OCLanguage.getInstance());
  }

  @NotNull
  public OCCodeStyleSettings getOCSettings() {
    // Returns the OC-specific custom settings from the temporary test settings installed in
    // afterProjectOpened, so changes here affect only the running test.
    return getCodeStyleSettings().getCustomSettings(OCCodeStyleSettings.class);
  }

  /**
   * Does nothing for invalid files and asserts that a PSI file exists for valid ones. PSI caches
   * are always cleared; symbols are rebuilt through the project customizer only when resetSymbols
   * is true.
   */
  public void resetFileCaches(@NotNull final VirtualFile file, boolean resetSymbols) {
    if (!file.isValid()) return;

    final PsiFile psiFile = PsiManager.getInstance(getProject()).findFile(file);
    Assert.assertNotNull(psiFile);

    psiFile.clearCaches();
    if (resetSymbols) {
      myProjectFixture.getCustomizer().resetSymbols(getProject(), psiFile, true);
    }
  }

  @NotNull
  public CodeInsightTestFixture getFixture() {
    Assert.assertNotNull("trying to access non-initialized code fixture", myFixture);
    return myFixture;
  }

  /**
   * Safe to call before afterProjectOpened or after beforeProjectClosed: it changes nothing while
   * no inner fixture exists.
   */
  public void setCaresAboutInjectionIfFixtureIsInitialized(boolean value) {
    if (myFixture != null) {
      myFixture.setCaresAboutInjection(value);
    }
  }

  @NotNull
  public Project getProject() {
    return myProjectFixture.getProject();
  }

  public Editor getEditor() {
    return getFixture().getEditor();
  }

  /**
   * If the configured file is injected into another file, this walks the VirtualFileWindow chain
   * to the host file and returns the host's PSI, read under a read action. It returns null when
   * nothing is configured.
   */
  @Nullable
  public PsiFile getFile() {
    PsiFile file = getFixture().getFile();
    if (file == null) {
      return null;
    }
    VirtualFile virtualFile = file.getViewProvider().getVirtualFile();
    while (virtualFile instanceof VirtualFileWindow) {
      virtualFile = ((VirtualFileWindow)virtualFile).getDelegate();
    }
    final VirtualFile hostFile = virtualFile;
    return ReadAction.computeBlocking(() -> PsiManager.getInstance(getProject()).findFile(hostFile));
  }

  @NotNull
  public OCFile getOCFile() {
    return (OCFile) getFile(OCLanguage.getInstance());
  }

  @NotNull
  public PsiFile getFile(@NotNull Language language) {
    // Picks the PSI tree of the requested language from the host file's view provider and asserts
    // that this language tree exists.
    final PsiFile file = getFile().getViewProvider().getPsi(language);
    Assert.assertNotNull(file);
    return file;
  }

  public Document getDocument() {
    return getFixture().getDocument(getFile());
  }

  public int getCaretOffset() {
    return getFixture().getCaretOffset();
  }

  /**
   * Falls back to the whole file's range when the editor has no selection.
   */
  public TextRange getSelection() {
    SelectionModel sm = getEditor().getSelectionModel();
    return sm.hasSelection() ? new TextRange(sm.getSelectionStart(), sm.getSelectionEnd()) : getFile().getTextRange();
  }

  @Nullable
  public PsiElement resolveElementAtCaret(@NotNull PsiFile file) {
    PsiReference reference = findReferenceAtCaret(file);
    return reference != null ? reference.resolve() : null;
  }

  /**
   * Starts at the leaf at the caret and climbs parents until an element has a reference. Returns
   * null when no ancestor has one.
   */
  @Nullable
  public PsiReference findReferenceAtCaret(@NotNull PsiFile file) {
    PsiElement element = findElementAtCaret(file);

    while (element != null && element.getReference() == null) {
      element = element.getParent();
    }

    return element != null ? element.getReference() : null;
  }

  /**
   * Finds the first occurrence of text in the document of the given language tree, fails if it is
   * absent, and returns the enclosing element of the requested class found from the leaf at that
   * offset.
   */
  @Nullable
  public <T extends PsiElement> T findElementByText(@NotNull String text, @NotNull Language language, @NotNull Class<T> elementClass) {
    PsiFile file = getFile(language);
    Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
    Assert.assertNotNull(document);
    int pos = document.getText().indexOf(text);
    Assert.assertTrue(text, pos >= 0);
    return PsiTreeUtil.getParentOfType(file.findElementAt(pos), elementClass);
  }

  @NotNull
  public PsiElement findElementAtCaret(@NotNull PsiFile file) {
    final PsiElement result = file.findElementAt(getFixture().getCaretOffset());
    Assert.assertNotNull("Cannot find element at caret", result);
    return result;
  }

  @NotNull
  public <T extends PsiElement> T findElementOfClassAtCaret(@NotNull PsiFile file, @NotNull Class<T> elementClass) {
    PsiElement element = findElementAtCaret(file);
    T result = PsiTreeUtil.getParentOfType(element, elementClass);
    Assert.assertNotNull("Cannot find " + elementClass.getSimpleName() + " element at caret", result);
    return result;
  }

  @NotNull
  public OCExpression findExpressionAtCaret(PsiFile file) {
    return findElementOfClassAtCaret(file, OCExpression.class);
  }

  /**
   * Requesting a PsiFile class returns the file itself. Otherwise the search climbs from the leaf
   * at the selection start and returns the first ancestor of the class whose range equals the
   * selection exactly. For example, selecting "a + b" in "x = a + b;" yields the binary expression
   * rather than the reference "a" or the whole assignment.
   */
  @NotNull
  public <T extends PsiElement> T findNodeAtSelection(@NotNull PsiFile file, @NotNull Class<T> nodeClass) {

    if (PsiFile.class.isAssignableFrom(nodeClass)) {
      //noinspection unchecked
      return (T)file;
    }

    SelectionModel m = getFixture().getEditor().getSelectionModel();
    PsiElement elt = OCLanguageUtils.tryGetOCFile(file).findElementAt(m.getSelectionStart());
    while (elt != null) {
      if (nodeClass.isAssignableFrom(elt.getClass())) {
        TextRange range = elt.getTextRange();
        if (range.getStartOffset() == m.getSelectionStart() && range.getEndOffset() == m.getSelectionEnd()) {
          //noinspection unchecked
          return (T)elt;
        }
      }
      elt = elt.getParent();
    }

    throw new AssertionFailedError("Cannot find " + nodeClass.getName() + " in exact range of selection");
  }

  @NotNull
  public OCExpression findExpressionAtSelection(@NotNull PsiFile file) {
    return findNodeAtSelection(file, OCExpression.class);
  }

  /**
   * Finds the target element at the caret, collects its usages through the inner fixture, and
   * compares the sorted "file:line:column" lines after trimming both sides.
   */
  public void checkFindUsages(@NotNull String expected, @NotNull String errorDetails, @Nullable SearchScope scope) {
    PsiElement targetElement = getFindUsageTargetElement(errorDetails);
    String res = findUsages(targetElement, scope);

    UsefulTestCase.assertEquals("Wrong usages for referenced element: " + errorDetails, expected.trim(), res.trim());
  }

  /**
   * Runs the usage search as an asynchronous background task and blocks on its future. Usages are
   * therefore collected off the dispatch thread, each search inside a read action.
   */
  public void checkFindUsagesOnNonDispatchThread(@NotNull String expected, @NotNull String errorDetails, @Nullable SearchScope scope) {
    PsiElement targetElement = getFindUsageTargetElement(errorDetails);

    FindUsagesManager findUsagesManager = ((FindManagerImpl) FindManager.getInstance(getProject())).getFindUsagesManager();
    // Passes false, asking for the handler used by Find Usages rather than the one used for
    // highlighting usages.
    final FindUsagesHandler handler = findUsagesManager.getFindUsagesHandler(targetElement, false );
    String targetName = targetElement.toString();
    Assert.assertNotNull("Cannot find handler for: " + targetName, handler);

    final CommonProcessors.CollectProcessor<UsageInfo> processor = new CommonProcessors.CollectProcessor<>();
    // Searches the primary elements and the secondary elements alike; all results go into one
    // collecting processor.
    final PsiElement[] psiElements = ArrayUtil.mergeArrays(handler.getPrimaryElements(), handler.getSecondaryElements());
    Future<?> future = ((CoreProgressManager)ProgressManager.getInstance()).runProcessWithProgressAsynchronously(
      new Task.Backgroundable(getProject(), "hasNull") {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          ApplicationManager.getApplication().runReadAction(() -> {
            FindUsagesOptions options = handler.getFindUsagesOptions(null);
            // A null scope keeps the handler's default search scope.
            if (scope != null) options.searchScope = scope;
            for (PsiElement psiElement : psiElements) {
              handler.processElementUsages(psiElement, processor, options);
            }
          });
        }
      }
    );
    try {
      future.get();
    }
    catch (InterruptedException | ExecutionException e) {
      // An interrupted or failed search fails the test with the exception message instead of
      // propagating it.
      UsefulTestCase.fail(e.getMessage());
    }
    Collection<UsageInfo> usageInfos = processor.getResults();

    String res = usageInfosToString(usageInfos);

    UsefulTestCase.assertEquals("Wrong usages for referenced element: " + errorDetails, expected.trim(), res.trim());
  }

  @NotNull
  public String findUsages(@NotNull PsiElement targetElement, @Nullable SearchScope scope) {
    Collection<UsageInfo> usages = ((CodeInsightTestFixtureImpl)getFixture()).findUsages(targetElement, scope);
    return usageInfosToString(usages);
  }

  @NotNull
  private PsiElement getFindUsageTargetElement(@NotNull String errorDetails) {
    // Uses the reference-search flags, so a reference at the caret is resolved to its declaration
    // before searching.
    final PsiElement targetElement =
      TargetElementUtil.findTargetElement(getEditor(), TargetElementUtil.getInstance().getReferenceSearchFlags());
    Assert.assertNotNull(targetElement);
    Assert.assertNotNull("Cannot find referenced element: " + errorDetails, targetElement);
    return targetElement;
  }

  /**
   * Formats each usage as file name, 1-based line and 1-based column, then sorts the lines so the
   * result does not depend on search order. For example, a usage at offset 25 whose line (index 1)
   * starts at offset 20 becomes "a.cpp:2:6".
   */
  @NotNull
  private String usageInfosToString(@NotNull Collection<UsageInfo> usages) {
    List<String> results = ContainerUtil.sorted(ContainerUtil.map(usages, info -> {
      final Document document = PsiDocumentManager.getInstance(getProject()).getDocument(info.getFile());
      final int startOffset = info.getSegment().getStartOffset();
      final int line = document.getLineNumber(startOffset);

      return info.getVirtualFile().getName() + ":" + (line + 1) + ":" + (startOffset - document.getLineStartOffset(line) + 1);
    }));

    return StringUtil.join(results, "\n");
  }

  @Nullable
  public OCFile findOCFile(@NotNull String relativePath) {
    return findOCFile(relativePath, myProjectFixture);
  }

  /**
   * Resolves a path relative to the project. The file must be an OCPsiFile, and its OC tree is
   * returned; null means no such file exists.
   */
  @Nullable
  public static OCFile findOCFile(@NotNull String relativePath, @NotNull CidrProjectFixture<?> projectFixture) {
    final PsiFile file = projectFixture.findProjectSubPsiFile(relativePath);
    if (file != null) {
      UsefulTestCase.assertInstanceOf(file, OCPsiFile.class);
      return ((OCPsiFile)file).getOCFile();
    }
    return null;
  }

  @NotNull
  public OCFile getOCFile(@NotNull String relativePath) {
    return getOCFile(relativePath, myProjectFixture);
  }

  /**
   * Same lookup as findOCFile, but it fails with the path in the message when the file is missing.
   */
  @NotNull
  public static OCFile getOCFile(@NotNull String relativePath, @NotNull CidrProjectFixture<?> projectFixture) {
    final OCFile result = findOCFile(relativePath, projectFixture);
    Assert.assertNotNull("File not found: " + relativePath, result);
    return result;
  }

  @Nullable
  public PsiFile findFile(@NotNull String relativePath) {
    return myProjectFixture.findProjectSubPsiFile(relativePath);
  }

  @Nullable
  public VirtualFile findVirtualFile(@NotNull String relativePath) {
    return myProjectFixture.findProjectSubFile(relativePath);
  }

  /**
   * Walks the project content and, for every non-directory header or source file, asserts that its
   * PSI is an OCFile, loads its document, and passes it to the processor. When the processor
   * returns false, the walk stops. At the end the number of files passed to the processor must
   * equal expectedCount; with 3 matching files and a processor that stops at the second, the count
   * is 2.
   */
  public void processOCFiles(@NotNull final PairProcessor<? super OCFile, ? super VirtualFile> processor, final int expectedCount) {
    class CountingIterator implements ContentIterator {
      public int processed = 0;
      @Override
      public boolean processFile(@NotNull VirtualFile file) {
        if (!file.isDirectory() && (OCFileTypeHelpers.isHeaderFile(file.getName()) || OCFileTypeHelpers.isSourceFile(file.getName()))) {
          PsiFile psiFile = PsiManager.getInstance(getProject()).findFile(file);
          Assert.assertNotNull(psiFile);
          PsiDocumentManager.getInstance(getProject()).getDocument(psiFile);
          UsefulTestCase.assertInstanceOf(psiFile, OCFile.class);
          processed++;
          return processor.process((OCFile)psiFile, file);
        }
        return true;
      }
    }

    final CountingIterator iterator = new CountingIterator();
    ProjectRootManager.getInstance(getProject()).getFileIndex().iterateContent(iterator);

    UsefulTestCase.assertEquals("Wrong number of files processed", expectedCount, iterator.processed);
  }

  /**
   * Delegates to CidrTestUtil with this project. A null name or class is passed through unchanged.
   */
  @Nullable
  public <T extends OCSymbol> T findSymbol(@Nullable String name, @Nullable Class<T> clazz) {
    return CidrTestUtil.findSymbol(name, clazz, getProject());
  }

  @NotNull
  public <T extends OCSymbol> List<T> findSymbols(@Nullable String name, @Nullable Class<T> clazz) {
    return CidrTestUtil.findSymbols(name, clazz, getProject());
  }

  @NotNull
  public List<OCClassSymbol> findClassSymbols(@Nullable String name, @Nullable String category) {
    return CidrTestUtil.findClassSymbols(name, category, getProject());
  }

  /**
   * Builds the file's symbol table in an empty inclusion context of the given language kind and
   * visits the symbols named symbolName. The callback overwrites the answer and always continues,
   * so the last symbol visited wins. Null means none was found.
   */
  @Nullable
  public OCSymbol lookup(@NotNull final PsiFile psiFile, @Nullable String symbolName, @NotNull OCLanguageKind kind) {
    final FileSymbolTable table = FileSymbolTable.forFile(psiFile, OCInclusionContext.empty(kind, psiFile));
    Assert.assertNotNull(table);
    final OCSymbol[] answer = {null};

    final FileSymbolTable.ProcessingState state =
      new FileSymbolTable.ProcessingState(OCInclusionContext.empty(kind, psiFile), false);

    table.processSymbols(symbol -> {
      answer[0] = symbol;
      return true;
    }, symbolName, state, null, null, null);

    return answer[0];
  }

  /**
   * Wraps a type into a declaration of x; for example "const int*" becomes "const int* x;".
   */
  @NotNull
  public OCType parseTypeCpp(@NotNull String type) {
    return parseDeclTypeCpp(type + " x;");
  }

  /**
   * Configures a C++ test file from the text, looks up x, and resolves its type against that file.
   * It then clones the type, rebuilding each reference type from its symbol reference and copying
   * only protocol/ARC substitution, const/volatile, function-parameter, kindof and nullability.
   */
  @NotNull
  public OCType parseDeclTypeCpp(@NotNull CharSequence text) {
    final OCLanguageKind kind = CLanguageKind.CPP;
    final PsiFile psiFile = configureByText(text.toString(), kind);
    OCType type = lookup(psiFile, "x", kind).getType().resolve(psiFile);
    type = OCTypeCloneVisitor.cloneType(type, new OCTypeCloneVisitor(false) {
      @Override
      public OCType visitReferenceType(OCReferenceType type) {
        final OCSymbolReference reference = type.getReference();
        OCReferenceTypeBuilder resultBuilder = new OCReferenceTypeBuilder(reference);
        resultBuilder.setProtocolSubstitutionARCFromType(type);
        resultBuilder.setConstVolatile(isConstCopy(type), isVolatileCopy(type));
        resultBuilder.setFunctionParameterType(type.isFunctionParameterType());
        resultBuilder.setIsKindof(type.isKindof());
        resultBuilder.setNullability(type.getNullability());
        return resultBuilder.build();
      }
    });
    return type;
  }

  /**
   * Same pattern for Objective-C, with the framework import prepended and x declared after the
   * text. The resolved type is returned without the cloning pass.
   */
  @NotNull
  public OCType parseTypeObjC(@NotNull CharSequence text) {
    final OCLanguageKind kind = CLanguageKind.OBJ_C;
    final PsiFile psiFile = configureByText("#import <Foundation/Foundation.h>\n" + text + " x;", kind);
    return lookup(psiFile, "x", kind).getType().resolve(psiFile);
  }

  @NotNull
  private static String textForExpression(@NotNull String text) {
    return FND +
           "@implementation -(void) foo {\n" +
           "    " + text.trim() + ";\n" +
           "} @end";
  }

  public PsiFile configureByExpressionOCpp(@NotNull String text) {
    return configureByTextOCpp(textForExpression(text));
  }

  public PsiFile configureByExpressionOC(@NotNull String text) {
    return configureByTextOC(textForExpression(text));
  }

  public PsiFile configureByTextC(@NotNull String text) {
    return configureByText(text, CLanguageKind.C);
  }

  public PsiFile configureByTextOCpp(@NotNull String text) {
    return configureByText(text, CLanguageKind.OBJ_CPP);
  }

  public PsiFile configureByTextCpp(@NotNull String text) {
    return configureByText(text, CLanguageKind.CPP);
  }

  public PsiFile configureByTextOC(@NotNull String text) {
    return configureByText(text, CLanguageKind.OBJ_C);
  }

  /**
   * Names the file "test." plus the kind's default source extension, so each language kind gets
   * its own file name.
   */
  public PsiFile configureByText(@NotNull String text, @NotNull OCLanguageKind languageKind) {
    return configureByText(text, "test." + languageKind.getDefaultSourceExtension());
  }

  public PsiFile configureByTextOC(@NotNull String text, @NotNull String fileName) {
    return configureByText(text, fileName);
  }

  public <T extends PsiFile> T configureByText(@NotNull String text, @NotNull String fileName) {
    return configureByText(text, fileName, true);
  }

  @NotNull
  public <T extends PsiFile> T configureByText(@NotNull String text, @NotNull String fileName, String directory) {
    return configureByText(text, fileName, directory, true);
  }

  /**
   * First applies the language features and disabled warnings declared in the text to the project.
   * If the project already has a file at this path, that file is overwritten and reused. Otherwise
   * the inner fixture creates it, and postConfigureByFile tracks it, adds it to the project and
   * fixes the caret. The host PSI file is returned.
   */
  public <T extends PsiFile> T configureByText(@NotNull String text, @NotNull String fileName, boolean forceResetCaches) {
    TestAnnotationHolder.findAndSetEnabledLanguageFeatures(text, getProject());
    getProject().putUserData(ClangdCommonUtil.DISABLED_WARNINGS, TestAnnotationHolder.findDisabledClangWarnings(text));

    PsiFile existing = tryConfigureWithExistingFile(fileName, text, forceResetCaches);
    if (existing != null) {
      return (T)existing;
    }

    VirtualFile file = getFixture().configureByText(fileName, text).getVirtualFile();

    postConfigureByFile(file, forceResetCaches);
    return (T)getFile();
  }

  @NotNull
  public <T extends PsiFile> T configureByTextInExistingFile(@NotNull String text, @NotNull String path) {
    // Requires that the path already names a project file; otherwise requireNonNull throws.
    return (T)Objects.requireNonNull(tryConfigureWithExistingFile(path, text, true));
  }

  @NotNull
  public <T extends PsiFile> T configureByText(@NotNull String text,
                                               @NotNull String fileName,
                                               @NotNull String directory,
                                               boolean forceResetCaches) {
    // The existing-file check uses the path "directory/fileName", relative to the project.
    PsiFile existing = tryConfigureWithExistingFile(directory + "/" + fileName, text, forceResetCaches);
    if (existing != null) {
      return (T)existing;
    }

    VirtualFile file;
    try {
      file = WriteAction.computeAndWait(() -> {
        // Creates the directory under the project IO directory and finds or creates the file in
        // it, writing the text through the VFS inside the write action.
        final File dir = new File(myProjectFixture.getProjectIODir() + "/" + directory);
        Assert.assertTrue(FileUtil.createDirectory(dir));
        final VirtualFile vFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(dir)
          .findOrCreateChildData(this, fileName);
        VfsUtil.saveText(vFile, text);

        // In this overload the feature and warning settings are applied inside the write action,
        // right before the inner fixture opens the file.
        TestAnnotationHolder.findAndSetEnabledLanguageFeatures(text, getProject());
        getProject().putUserData(ClangdCommonUtil.DISABLED_WARNINGS, TestAnnotationHolder.findDisabledClangWarnings(text));

        getFixture().configureFromExistingVirtualFile(vFile);
        return vFile;
      });
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }

    postConfigureByFile(file, forceResetCaches);
    return (T)getFile();
  }

  @Nullable
  protected PsiFile tryConfigureWithExistingFile(@NotNull String fileName, @NotNull String text, boolean forceResetCaches) {
    VirtualFile existing = findExistingFileAndSetText(fileName, text);
    if (existing != null) {
      return WriteCommandAction.writeCommandAction(getProject()).compute(() -> {
        myFixture.configureFromExistingVirtualFile(existing);
        prepareVirtualFile(existing);
        updateCaretOffset();
        resetFileCaches(existing, forceResetCaches);
        return getFile();
      });
    }
    return null;
  }

  private void postConfigureByFile(@NotNull VirtualFile virtualFile, boolean forceResetCaches) {
    updateCreatedFiles(virtualFile, forceResetCaches);
    updateCaretOffset();
  }

  /**
   * Runs on the dispatch thread under a read lock. When the text left the caret at 0 but produced
   * a selection starting later, for example at 12, the caret moves to 12.
   */
  private void updateCaretOffset() {
    UIUtil.invokeAndWaitIfNeeded((Runnable)() -> ReadAction.runBlocking(() -> {
      final int selectionStart = getEditor().getSelectionModel().getSelectionStart();
      if (selectionStart > 0 && getEditor().getCaretModel().getOffset() == 0) {
        getEditor().getCaretModel().moveToOffset(selectionStart);
      }
    }));
  }

  /**
   * Any earlier tracked file with the same path is first detached from the project. Adding to the
   * set is a no-op if this same file is already tracked. The file is then attached with caches
   * reset as requested.
   */
  private void updateCreatedFiles(@NotNull VirtualFile virtualFile, boolean forceResetCaches) {
    myCreatedFiles.stream()
      .filter(f -> f.getPath().equals(virtualFile.getPath()))
      .forEach(this::removeFileFromProject);
    myCreatedFiles.add(virtualFile);

    addFileToProject(virtualFile, forceResetCaches);
  }

  @NotNull
  public PsiFile addFileToProject(String text, String fileName) {
    VirtualFile existing = findExistingFileAndSetText(fileName, text);
    VirtualFile file;
    if (existing != null) {
      prepareVirtualFile(existing);
      file = existing;
    } else {
      file = getFixture().addFileToProject(fileName, text).getVirtualFile();
      updateCreatedFiles(file, true);
    }

    return ReadAction.computeBlocking(() -> PsiManager.getInstance(getProject()).findFile(file));
  }

  @Nullable
  protected VirtualFile findExistingFileAndSetText(@NotNull String fileName, @NotNull String text) {
    VirtualFile file = findVirtualFile(fileName);
    if (file == null) {
      return null;
    }
    OCResolveRootAndConfigurationCache.getInstance(getProject()).invalidateFor(file);
    WriteCommandAction.runWriteCommandAction(getProject(), () -> doWriteToExistingFile(file, text));
    return file;
  }

  /**
   * Requires a document for the file. It remembers the document's text only on the first overwrite
   * and saves any unsaved edits before the new text is written through the inner fixture.
   */
  private void doWriteToExistingFile(@NotNull VirtualFile file, @NotNull String text) {
    FileDocumentManager documentManager = FileDocumentManager.getInstance();
    Document document = documentManager.getDocument(file);
    Assert.assertNotNull("File must be writeable", document);
    myUpdatedFiles.putIfAbsent(file, document.getText());
    if (documentManager.isDocumentUnsaved(document)) {
      documentManager.saveDocument(document);
    }
    Objects.requireNonNull(myFixture).saveText(file, text);
  }

  public PsiFile configureByFile(String testName) throws Exception {
    // Builds the suffix from the configured extension; with extension "cpp" the file name ends in
    // ".cpp".
    return configureByFile(testName, "." + myTestFilesExtension, null);
  }

  public PsiFile configureByFile(String testName, String fileNameSuffix) throws Exception {
    return configureByFile(testName, fileNameSuffix, null);
  }

  /**
   * Derives the data file name from the test name. The text is read from the test-data directory
   * only when none is passed, and the file is configured under that derived name.
   */
  protected PsiFile configureByFile(String testName, String fileNameSuffix, @Nullable String text) throws Exception {
    String fileName = getFullFileName(testName, fileNameSuffix);
    if (text == null) {
      text = loadFile(fileName);
    }
    return configureByText(text, fileName);
  }

  @NotNull
  public String loadFile(@TestDataFile String name) throws IOException {
    return doLoadFile(getFullFilePath(name));
  }

  public String loadFile(String testName, String fileName) throws IOException {
    return loadFile(getFullFileName(testName, fileName));
  }

  /**
   * Returns null instead of throwing when the data file does not exist.
   */
  public String tryLoadFile(@TestDataFile String name) throws IOException {
    final String fullPath = getFullFilePath(name);
    return FileUtil.exists(fullPath) ? loadFile(name) : null;
  }

  @NotNull
  private static String doLoadFile(String fullPath) throws IOException {
    String text = FileUtil.loadFile(new File(fullPath), StandardCharsets.UTF_8);
    text = StringUtil.convertLineSeparators(text);
    return text;
  }

  @NotNull
  public String getFullFilePath(@NotNull String fileName) {
    return myTestFilesPath + File.separatorChar + fileName;
  }

  /**
   * Splits the name returned by getTestName on underscores, decapitalizes each part and joins the
   * parts with "-". A suffix that starts with "." is appended as is; any other non-empty suffix
   * gets a "-" in front. If getTestName returns "fooBar_BazQux", suffix ".cpp" gives
   * "fooBar-bazQux.cpp" and suffix "h" gives "fooBar-bazQux-h".
   */
  public String getFullFileName(String testName, @NotNull String fileNameSuffix) {
    String fileName = StringUtil.join(UsefulTestCase.getTestName(testName, true).split("_"),
                                      word -> StringUtil.decapitalize(word),
                                      "-");
    if (!fileNameSuffix.isEmpty()) {
      fileName += fileNameSuffix.startsWith(".") ? fileNameSuffix : "-" + fileNameSuffix;
    }
    return fileName;
  }

  public void checkResult(@NotNull String text) {
    getFixture().checkResult(text);
  }

  public void checkResult(@NotNull String text, boolean stripTrailingSpaces) {
    getFixture().checkResult(text, stripTrailingSpaces);
  }

  public void checkResultWithoutFormatting(String expectedFileText) {
    checkResultWithoutFormatting(expectedFileText, getFile());
  }

  /**
   * Compares the two texts with all whitespace removed, so only non-whitespace differences fail.
   */
  public void checkResultWithoutFormatting(String expectedFileText,
                                           @NotNull PsiFile file) {
    UsefulTestCase.assertEquals(removeFormatting(expectedFileText), removeFormatting(file.getText()));
  }

  /**
   * Drops every character for which Character.isWhitespace is true; for example "int  x;\n"
   * becomes "intx;".
   */
  @NotNull
  public static String removeFormatting(@NotNull String string) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < string.length(); i++) {
      char symbol = string.charAt(i);
      if (!Character.isWhitespace(symbol)) {
        result.append(symbol);
      }
    }
    return result.toString();
  }

//*****************************************************************************************************************
//*********************************************  test helpers  ****************************************************
//*****************************************************************************************************************

  public void typeWithPauses(String text) {
    myCompletionAutoPopupTester.typeWithPauses(text);
  }

  public void runWithAutoPopupEnabled(@NotNull ThrowableRunnable<Throwable> runnable) throws Throwable {
    myCompletionAutoPopupTester.runWithAutoPopupEnabled(runnable);
  }

  /**
   * Looks items up using name as both the name and the pattern, and requires at least one item.
   * Each item must be classified as a class (or, when isClass is false, as a symbol); the
   * presentable texts of items that are not are reported together.
   */
  public void assertSearchEverywhereShowsSameItems(String name, boolean isClass,
                                                   @NotNull ChooseByNameContributor contributor, boolean includeNonProjectItems) {
    List<NavigationItem> items = Arrays.asList(contributor.getItemsByName(name, name, getProject(), includeNonProjectItems));

    UsefulTestCase.assertNotEmpty(items);

    List<String> mismatchingSymbolNames = ContainerUtil.map(
      ContainerUtil.filter(items, item -> isClass
                                              ? !SearchEverywhereClassifier.EP_Manager.isClass(item)
                                              : !SearchEverywhereClassifier.EP_Manager.isSymbol(item)),
      item -> item.getPresentation().getPresentableText());

    UsefulTestCase.assertEmpty("Non " + (isClass ? "classes" : "symbols") + " were shown", mismatchingSymbolNames);
  }

  /**
   * Value object for a gutter mark, compared by icon equality and tooltip text. toString adds the
   * icon's identity hash so that two distinct icons with the same text can be told apart in
   * failure messages.
   */
  public static class GutterInfo {
    @NotNull
    public final Icon icon;
    @NotNull
    public final String tooltip;

    public GutterInfo(@NotNull Icon icon, @NotNull String tooltip) {
      this.icon = icon;
      this.tooltip = tooltip;
    }

    public GutterInfo(@NotNull GutterMark mark) {
      this.icon = mark.getIcon();
      this.tooltip = mark.getTooltipText();
    }

    @Override
    public String toString() {
      return "GutterInfo{tooltip='" + tooltip + "'icon='" + icon + "'@" + System.identityHashCode(icon) + "}";
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      GutterInfo info = (GutterInfo)o;
      if (!icon.equals(info.icon)) return false;
      if (!tooltip.equals(info.tooltip)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = icon.hashCode();
      result = 31 * result + tooltip.hashCode();
      return result;
    }
  }

  /**
   * Converts the gutters at the caret to GutterInfo and requires the same items in the same order.
   */
  public void assertGuttersAtCaret(GutterInfo @NotNull ... expectedGutters) {
    UsefulTestCase.assertOrderedEquals(ContainerUtil.map(getFixture().findGuttersAtCaret(), GutterInfo::new), expectedGutters);
  }

  /**
   * Expected or actual auto-import fix: the fix title, the popup title and the list of choices.
   * Equality skips a title check whenever either side holds the ANY_TITLE constant instance itself
   * (compared by identity), but the choices are always compared in order.
   */
  public static class AutoImportFix {
    public static final String ANY_TITLE = "<any_auto_import_title>";
    @NotNull String fixTitle;
    @NotNull String popupTitle;
    @NotNull List<AutoImportChoice> choices;

    public AutoImportFix(@NotNull String fixTitle, @NotNull String popupTitle, AutoImportChoice @NotNull ... choices) {
      this(fixTitle, popupTitle, Arrays.asList(choices));
    }

    public AutoImportFix(@NotNull String fixTitle, @NotNull String popupTitle, @NotNull List<AutoImportChoice> choices) {
      this.fixTitle = fixTitle;
      this.popupTitle = popupTitle;
      this.choices = choices;
    }

    @Override
    public String toString() {
      // Prints the fix title, then the popup title with a colon, then the choices separated by
      // "------" lines, and finally a "=======" line, which makes ordered-list mismatches
      // readable.
      return fixTitle + "\n" +
             popupTitle + ":\n" +
             "------\n" +
             StringUtil.join(choices, "\n------\n") +
             "\n===================";
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      AutoImportFix fix = (AutoImportFix)o;

      if (fixTitle != ANY_TITLE && fix.fixTitle != ANY_TITLE && !fixTitle.equals(fix.fixTitle)) return false;
      if (popupTitle != ANY_TITLE && fix.popupTitle != ANY_TITLE && !popupTitle.equals(fix.popupTitle)) return false;
      if (!choices.equals(fix.choices)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Throws on every call, so these objects can only be compared in lists and never used as
      // hash keys.
      throw new UnsupportedOperationException();
    }
  }

  /**
   * One auto-import choice: the choice name and the file text after applying it. The text is
   * stored both as written and with all whitespace removed.
   */
  public static class AutoImportChoice {
    public static final String ANY_RESULT = "<any_auto_import_choice>";

    @NotNull
    protected final String name;
    @NotNull
    protected final String resultWithFormatting;
    @NotNull
    protected final String resultWithoutFormatting;
    private final boolean checkWithFormat;

    public AutoImportChoice(@NotNull String name, @NotNull String result) {
      this(name, result, false);
    }

    public AutoImportChoice(@NotNull String name, @NotNull String result, boolean checkWithFormat) {
      this.name = name;
      this.resultWithFormatting = result;
      this.resultWithoutFormatting = removeFormatting(result);
      this.checkWithFormat = checkWithFormat;
    }

    @Override
    public String toString() {
      return name + ":\n" +
             resultWithFormatting;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      AutoImportChoice anImport = (AutoImportChoice)o;

      if (!name.equals(anImport.name)) return false;
      // Names must always match. Beyond that, the ANY_RESULT constant instance on either side
      // accepts any result. Otherwise the raw texts are compared if either side asked for format
      // checking, and the whitespace-free texts if neither did.
      if (resultWithFormatting == ANY_RESULT || anImport.resultWithFormatting == ANY_RESULT) return true;

      return
        (checkWithFormat || anImport.checkWithFormat)
        ?
        resultWithFormatting.equals(anImport.resultWithFormatting)
        :
        resultWithoutFormatting.equals(anImport.resultWithoutFormatting);
    }

    @Override
    public int hashCode() {
      // Throws on every call, as in AutoImportFix.
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Runs the full check on the element through an annotation holder bound to this fixture and
   * keeps only the quick fixes that are symbol-import fixes. Checked failures are rethrown
   * unchecked.
   */
  public List<OCImportSymbolFix> findAutoImports(@NotNull final PsiElement element) {
    PsiFile file = element.getContainingFile();
    com.jetbrains.cidr.lang.daemon.TestAnnotationHolder testHolder = new com.jetbrains.cidr.lang.daemon.TestAnnotationHolder(this, file);
    try {
      runCheckAndGetAnnotations(file, getEditor(), element, testHolder);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    return ContainerUtil.findAll(testHolder.getQuickFixes(), OCImportSymbolFix.class);
  }

  public void assertAutoImports(@NotNull PsiFile file) {
    // With no expected fixes, the file must produce no auto-import fixes at all.
    assertAutoImports(file, new AutoImportFix[0]);
  }

  public void assertAutoImports(@NotNull PsiFile file, AutoImportChoice @NotNull ... expectedChoices) {
    assertAutoImportsAtSelection(file, OCFile.class, expectedChoices);
  }

  public void assertAutoImports(@NotNull PsiFile file, AutoImportFix @NotNull ... expectedFixes) {
    assertAutoImportsAtSelection(file, OCFile.class, expectedFixes);
  }

  public void assertAutoImportsAtSelection(@NotNull PsiFile file, @NotNull Class<? extends PsiElement> elementToCheck) {
    assertAutoImportsAtSelection(file, elementToCheck, new AutoImportFix[0]);
  }

  /**
   * An empty choice list means no fixes are expected. Otherwise exactly one fix is expected, with
   * both titles set to ANY_TITLE, so only its choices are compared.
   */
  public void assertAutoImportsAtSelection(@NotNull PsiFile file,
                                           Class<? extends PsiElement> elementToCheck,
                                           AutoImportChoice @NotNull ... expectedChoices)
  {
    final AutoImportFix[] expectedFixes;
    if (expectedChoices.length == 0) {
      expectedFixes = new AutoImportFix[0];
    }
    else {
      expectedFixes = new AutoImportFix[] { new AutoImportFix(AutoImportFix.ANY_TITLE, AutoImportFix.ANY_TITLE, expectedChoices) };
    }
    assertAutoImportsAtSelection(file, elementToCheck, expectedFixes);
  }

  public void assertAutoImportsAtSelection(@NotNull PsiFile file,
                                           Class<? extends PsiElement> elementToCheck,
                                           AutoImportFix @NotNull ... expectedFixes) {
    // The selection must exactly cover an element of the given class. The auto-import check runs
    // on that element.
    PsiElement selection = findNodeAtSelection(file, elementToCheck);
    List<OCImportSymbolFix> fixes = findAutoImports(selection);
    assertAutoImports(file, fixes, expectedFixes);
  }

  /**
   * Applies each choice of each fix to a fresh copy of the file, so the original file stays
   * unchanged and every choice starts from the same text. Choice names are "title @ location". The
   * popup title gets "..." appended when the fix reports it, and the actual fixes must match the
   * expected ones in order.
   */
  public void assertAutoImports(PsiFile file, @NotNull List<OCImportSymbolFix> fixes, AutoImportFix @NotNull ... expectedFixes) {
    List<AutoImportFix> actualFixes = new ArrayList<>();
    for (OCImportSymbolFix eachFix : fixes) {
      List<AutoImportChoice> choices = new ArrayList<>();
      for (OCImportSymbolFix.AutoImportItem eachItem : eachFix.getAutoImportItems()) {
        PsiFile copy = (PsiFile)file.copy();
        eachItem.invoke(getProject(), copy);
        Pair<String, String> titleAndLocation = eachItem.getTitleAndLocation();
        choices.add(new AutoImportChoice(titleAndLocation.first + " @ " + titleAndLocation.second, copy.getText()));
      }
      Pair<String, Boolean> popupText = eachFix.getText(true);
      actualFixes.add(new AutoImportFix(
        eachFix.getText(), popupText.first + (popupText.second ? "..." : ""), choices));
    }

    UsefulTestCase.assertOrderedEquals(actualFixes, expectedFixes);
  }

  public void type(String text) {
    getFixture().type(text);
  }

  /**
   * Invokes the intention inside a write command when it asks to start in a write action, and in a
   * plain command otherwise.
   */
  public void runActionInCommandAction(@NotNull IntentionAction action, PsiFile file) {
    if (action.startInWriteAction()) {
      WriteCommandAction.runWriteCommandAction(getProject(), () -> action.invoke(file.getProject(), getEditor(), file));
    }
    else {
      CommandProcessor.getInstance()
        .executeCommand(getProject(), () -> action.invoke(file.getProject(), getEditor(), file), null, null);
    }
  }

  /**
   * Same dispatch as for intentions, except that all documents are committed inside the same
   * command after the handler runs, so the PSI reflects its edits.
   */
  public void runActionInCommandAction(@NotNull CodeInsightActionHandler action, PsiFile file) {
    Runnable runnable = () -> {
      action.invoke(file.getProject(), getEditor(), file);
      PsiDocumentManager.getInstance(file.getProject()).commitAllDocuments();
    };
    if (action.startInWriteAction()) {
      WriteCommandAction.runWriteCommandAction(getProject(), runnable);
    }
    else {
      CommandProcessor.getInstance().executeCommand(getProject(), runnable, null, null);
    }
  }

  public void checkAnnotations(String testName) throws Exception {
    PsiFile file = configureByFile(testName);

    checkAnnotations(file);
  }

  public <T extends PsiFile> void checkAnnotations(@NotNull T file) throws Exception {
    checkAnnotations(file, null, null);
  }

  /**
   * Prints "Disabled" when the holder reports the test as disabled. Otherwise every collected
   * message fails the test in a single report, preceded by the optional extra info for the file.
   */
  public <T extends PsiFile> void checkAnnotations(@NotNull T file, @Nullable HighlightSeverity minimalSeverity,
                                                   @Nullable Function<? super T, String> extraInfoProvider) throws Exception {

    List<String> messages = getAnnotationMessages(file, minimalSeverity);
    if (messages == null) {
      System.out.println("Disabled");
    }
    else if (!messages.isEmpty()) {
      String message =
        "\n" + (extraInfoProvider == null ? "" : extraInfoProvider.apply(file) + "\n") + StringUtil.join(messages, "\n");
      UsefulTestCase.fail(message);
    }
  }

  /**
   * Runs under a read action and turns on the unreachable-code check for the project. The holder's
   * fail method is overridden to collect messages instead of throwing. Annotators run on every
   * descendant of the file, inspections run only if the holder asks for them, and missing expected
   * annotations are collected as messages too. Null means the holder disabled the test.
   */
  public List<String> getAnnotationMessages(@NotNull final PsiFile file, @Nullable final HighlightSeverity minimalSeverity) {
    return ReadAction.computeBlocking(() -> {
      final List<String> messages = new ArrayList<>();
      file.getProject().putUserData(OCChecksSettings.DFA_UNREACHABLE_CODE, true);
      TestAnnotationHolder testHolder = new TestAnnotationHolder(minimalSeverity, file) {
        @Override
        protected void fail(String message) {
          messages.add(message);
        }
      };

      if (testHolder.isTestDisabled()) {
        return null;
      }

      List<PsiElement> nodes = new ArrayList<>();
      OCElementUtil.fillChildrenRecursive(file, nodes);

      runCheckAndGetAnnotations(
        file, null, nodes, testHolder.isRunInspections() ? file : null, testHolder);

      testHolder.checkAllExpectedAnnotationsFound();
      return messages;
    });
  }

  /**
   * When the node is a whole OC file, annotators get all of its descendants plus the file itself;
   * any other node is annotated alone. In both cases inspections run on the node.
   */
  public void runCheckAndGetAnnotations(@NotNull PsiFile file,
                                        @Nullable Editor editor,
                                        @NotNull PsiElement nodeToCheck,
                                        @NotNull TestAnnotationInfoList testHolder) {
    List<PsiElement> nodes = new ArrayList<>();
    if (nodeToCheck instanceof OCFile) {
      OCElementUtil.fillChildrenRecursive(nodeToCheck, nodes);
    }
    nodes.add(nodeToCheck);
    runCheckAndGetAnnotations(file, editor, nodes, nodeToCheck, testHolder);
  }

  /**
   * Uses the first implementation registered with ServiceLoader and returns null both when none is
   * registered and when the service configuration is broken.
   */
  @Nullable
  static CidrExternalAnnotationsProvider getCidrExternalAnnotationsProvider() {
    try {
      return ServiceLoader.load(CidrExternalAnnotationsProvider.class).findFirst().orElse(null);
    }
    catch (ServiceConfigurationError ex) {
      return null;
    }
  }

  /**
   * Problems are collected with checkRanges false, so inspection results from anywhere in the file
   * reach the holder. Annotator results are added first, then inspection problems when a node for
   * inspections is given, and then any external annotations.
   */
  private void runCheckAndGetAnnotations(@NotNull PsiFile file,
                                         @Nullable Editor editor,
                                         @NotNull List<? extends PsiElement> nodesForAnnotator,
                                         @Nullable PsiElement nodeForInspections,
                                         @NotNull TestAnnotationInfoList testHolder) {
    ProblemsHolder problemsHolder = getTestProblemsHolder(false, file, editor, testHolder);

    List<Annotation> annotations = runAnnotators(nodesForAnnotator, getTestAnnotators());
    testHolder.annotationsAdded(annotations);

    if (nodeForInspections != null) {
      List<ProblemDescriptor> descriptors = runInspections(file, nodeForInspections);
      descriptors.forEach(descriptor -> problemsHolder.registerProblem(descriptor));
    }

    CidrExternalAnnotationsProvider provider = getCidrExternalAnnotationsProvider();
    if (provider != null) {
      provider.addExternalAnnotations(file, editor, nodesForAnnotator, nodeForInspections, testHolder);
    }
  }

  @NotNull
  public static List<Annotation> runAnnotators(@NotNull List<? extends PsiElement> elements, Annotator @NotNull ... annotators) {
    List<Annotation> result = new ArrayList<>();
    for (Annotator annotator : annotators) {
      result.addAll(CodeInsightTestUtil.testAnnotator(annotator, elements.toArray(PsiElement.EMPTY_ARRAY)));
    }
    return result;
  }

  /**
   * Combines the standalone inspection classes with every registered local inspection extension,
   * loading each implementation class by name. A class that cannot be found aborts with an
   * unchecked exception. Only LocalInspectionTool subclasses outside the ignored set run, each as
   * a new instance in on-the-fly mode.
   */
  @NotNull
  public static List<ProblemDescriptor> runInspections(@NotNull PsiFile file, @NotNull PsiElement nodeForInspections) {
    List<ProblemDescriptor> result = new ArrayList<>();
    List<Class<?>> standaloneInspectionClasses = List.of(CidrInspectionToolProvider.getStandaloneInspectionClasses());
    List<Class<?>> localInspections =
      ContainerUtil.map(LocalInspectionEP.LOCAL_INSPECTION.getExtensions(), ex -> {
        try {
          return Class.forName(ex.implementationClass);
        } catch (ClassNotFoundException e) {
          throw new RuntimeException(e);
        }
      });
    for (Class<?> clazz : ContainerUtil.concat(standaloneInspectionClasses, localInspections)) {
      if (LocalInspectionTool.class.isAssignableFrom(clazz)
          && !isIgnoredInspection(clazz)
          ) {
        LocalInspectionTool inspection = (LocalInspectionTool)ReflectionUtil.newInstance(clazz);
        result.addAll(runInspection(file, nodeForInspections, inspection, true));
      }
    }
    return result;
  }

  /**
   * Excludes the four inspections about formatting, spelling, line separators and line length from
   * the test runs.
   */
  private static boolean isIgnoredInspection(Class<?> clazz) {
    return IncorrectFormattingInspection.class == clazz ||
           GrazieSpellCheckingInspection.class == clazz ||
           InconsistentLineSeparatorsInspection.class == clazz ||
           LongLineInspection.class == clazz;
  }

  /**
   * Runs a single inspection under a read action and a daemon progress indicator. The elements
   * inspected are the root plus every descendant whose class differs from the root's class; the
   * list is reversed, so the root comes last. All problems from the result map are flattened into
   * one list.
   */
  @NotNull
  public static List<ProblemDescriptor> runInspection(@NotNull final PsiFile file,
                                                      @NotNull final PsiElement nodeForInspections,
                                                      @NotNull final LocalInspectionTool inspection,
                                                      final boolean isOnTheFly) {
    final Ref<List<ProblemDescriptor>> result = new Ref<>();

    ProgressManager.getInstance().runProcess(() -> ReadAction.runBlocking(() -> {
      List<PsiElement> elements = new ArrayList<>();
      nodeForInspections.accept(new OCRecursiveVisitor() {
        @Override
        public void visitElement(@NotNull PsiElement element) {
          if (element == nodeForInspections || !element.getClass().equals(nodeForInspections.getClass())) {
            elements.add(element);
          }
          super.visitElement(element);
        }
      });
      Collections.reverse(elements);

      Map<LocalInspectionToolWrapper, List<ProblemDescriptor>> map = InspectionEngine.inspectElements(
        Collections.singletonList(new LocalInspectionToolWrapper(inspection)),
        file, file.getTextRange(), true, isOnTheFly, ProgressIndicatorProvider.getGlobalProgressIndicator(),
        elements, PairProcessor.alwaysTrue());

      result.set(ContainerUtil.flatten(map.values()));
    }), new DaemonProgressIndicator());
    return result.get();
  }

  @NotNull
  public static ProblemsHolder getTestProblemsHolder(final boolean checkRanges,
                                                     @NotNull final PsiFile file,
                                                     @Nullable final Editor editor,
                                                     @NotNull final TestAnnotationInfoList testHolder) {
    // Adapts inspection problems to the annotation holder. Each problem is reported as a WARNING
    // over the range from its start element's start to its end element's end, together with its
    // fixes and suppress actions.
    return new ProblemsHolder(InspectionManager.getInstance(file.getProject()), file, true) {
      @Override
      public void registerProblem(@NotNull ProblemDescriptor problem) {
        int offset = problem.getStartElement().getTextOffset();
        // Range filtering needs an editor. A problem is kept only when its start element's text
        // offset lies in the half-open selection range; with selection 10..20, offset 20 is
        // dropped.
        if (checkRanges && !(editor.getSelectionModel().getSelectionStart() <= offset && offset < editor.getSelectionModel().getSelectionEnd())) {
          return;
        }

        final TextRange range =
          new TextRange(problem.getStartElement().getTextRange().getStartOffset(),
                        problem.getEndElement().getTextRange().getEndOffset());
        testHolder.annotationAdded(HighlightSeverity.WARNING, range, problem.getDescriptionTemplate());

        // Intention wrappers are unwrapped to their action, and local quick fixes that are also
        // intentions are passed on directly. Other fixes are not reported.
        for (QuickFix fix : problem.getFixes()) {
          if (fix instanceof IntentionWrapper) {
            testHolder.createQuickFix(range, ((IntentionWrapper)fix).getAction());
          }
          else if (fix instanceof LocalQuickFix && (fix instanceof IntentionAction)) {
            testHolder.createQuickFix(range, (IntentionAction)fix);
          }
        }
        if (problem.getProblemGroup() instanceof OCProblemGroup) {
          for (SuppressIntentionAction action : ((OCProblemGroup)problem.getProblemGroup()).getSuppressActions(null)) {
            testHolder.createQuickFix(range, action);
          }
        }
      }
    };
  }

  /**
   * Inside a single "change doc" command and write action, this applies the function to the file's
   * document, commits it to PSI, and saves it as is so the file on disk matches.
   */
  public void edit(@NotNull PsiFile file, @NotNull final Function<? super Document, Void> docFunction) {
    CommandProcessor.getInstance().executeCommand(file.getProject(), () -> ApplicationManager.getApplication().runWriteAction(() -> {
      final PsiDocumentManager manager = PsiDocumentManager.getInstance(file.getProject());
      final Document document = manager.getDocument(file);
      Assert.assertNotNull(document);
      docFunction.apply(document);
      manager.commitDocument(document);
      FileDocumentManager.getInstance().saveDocumentAsIs(document);
    }), "change doc", "");
  }

  public void assertIcons(@NotNull PsiElement rootElement,
                          @Nullable Function<? super PsiElement, ? extends OCSymbol> symbolExtractor,
                          String... expectedIcons) {
    // Icon strings are computed under a read action and compared with the expected strings in
    // order.
    List<String> actual = ReadAction.computeBlocking(() -> getIconsAsStrings(rootElement, symbolExtractor));
    UsefulTestCase.assertOrderedEquals(actual, expectedIcons);
  }

  /**
   * Visits the root's descendants but not the root itself. For each element whose element-level
   * icons are both available, it records the printed icon. If the symbol's own icons print
   * differently, it appends " | " and those as well.
   */
  @RequiresReadLock
  @NotNull
  public List<String> getIconsAsStrings(@NotNull final PsiElement rootElement,
                                        @Nullable final Function<? super PsiElement, ? extends OCSymbol> symbolExtractor) {
    ThreadingAssertions.softAssertReadAccess();
    final List<String> actualIcons = new ArrayList<>();
    rootElement.acceptChildren(new PsiRecursiveElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        // Non-ElementBase elements carry no icons; only their children are visited.
        if (!(element instanceof ElementBase)) {
          super.visitElement(element);
          return;
        }

        // The extractor has priority; the declarator's own symbol is used only when the extractor
        // is absent or returns null.
        OCSymbol symbol = null;

        if (symbolExtractor != null) {
          symbol = symbolExtractor.apply(element);
        }

        if (symbol == null && element instanceof OCSymbolDeclarator) {
          symbol = ((OCSymbolDeclarator)element).getSymbol();
        }

        String result = null;

        try {
          // Reads the base icon and the full element icon (flags 0) through reflection, because
          // these methods are not publicly accessible. Any reflection failure aborts the walk.
          Method method = ElementBase.class.getDeclaredMethod("getBaseIcon");
          method.setAccessible(true);
          final Icon baseIcon = (Icon)method.invoke(element);
          method = ElementBase.class.getDeclaredMethod("getElementIcon", Integer.TYPE);
          method.setAccessible(true);
          final Icon fullIcon = (Icon)method.invoke(element, 0);

          if (baseIcon != null && fullIcon != null) {
            result = printIcon(baseIcon, fullIcon);
          }
        }
        catch (Exception e) {
          throw new RuntimeException(e);
        }

        if (result != null && symbol != null) {
          final Icon baseIcon = symbol.getBaseIcon();
          final Icon fullIcon = symbol.computeFullIconNow(element, getProject());
          if (baseIcon != null && fullIcon != null) {
            final String symbolIcons = printIcon(baseIcon, fullIcon);
            if (!symbolIcons.equals(result)) {
              result += " | " + symbolIcons;
            }
          }
        }

        // A child of a function declaration whose icon string equals the entry just added is
        // skipped, so a function and its declarator contribute a single entry.
        if (result != null) {
          boolean sameFunctionElement = element.getParent() instanceof OCFunctionDeclaration
                                        && actualIcons.get(actualIcons.size() - 1).equals(result);
          if (!sameFunctionElement) {
            actualIcons.add(result);
          }
        }

        super.visitElement(element);
      }
    });
    return actualIcons;
  }

  /**
   * Clears the stored test history first, so the markers are computed with no recorded test
   * states.
   */
  public void assertLineMarkerIcons(@NotNull final PsiElement rootElement,
                                    @NotNull final RunLineMarkerContributor lineMarkerProvider,
                                    String... expectedIcons) {
    cleanTestsHistory();

    List<String> actual = ReadAction.computeBlocking(() -> getLineMarkerIcons(rootElement, lineMarkerProvider));
    UsefulTestCase.assertOrderedEquals(actual, expectedIcons);
  }

  private void cleanTestsHistory() {
    TestStateStorage instance = TestStateStorage.getInstance(getProject());
    instance.getKeys().forEach(key -> instance.removeState(key));
  }

  /**
   * Records one string for every descendant of the root (not the root itself) that the contributor
   * marks. The icon is printed as both base and full icon, which yields its single text.
   */
  @RequiresReadLock
  @NotNull
  public List<String> getLineMarkerIcons(@NotNull final PsiElement rootElement,
                                         @NotNull final RunLineMarkerContributor lineMarkerProvider) {
    ThreadingAssertions.softAssertReadAccess();
    final List<String> actualIcons = new ArrayList<>();
    rootElement.acceptChildren(new PsiRecursiveElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        final RunLineMarkerContributor.Info info = lineMarkerProvider.getInfo(element);
        if (info != null) {
          actualIcons.add(printIcon(info.icon, info.icon));
        }

        super.visitElement(element);
      }
    });
    return actualIcons;
  }

  /**
   * Returns one text when both icons print the same and "base - full" otherwise; for example
   * "Function - [Function,Static]".
   */
  @NotNull
  public static String printIcon(Icon baseIcon, Icon fullIcon) {
    String baseText = printIcon(baseIcon);
    String fullText = printIcon(fullIcon);
    return baseText.equals(fullText) ? baseText : baseText + " - " + fullText;
  }

  public void assertIcon(Icon expected, Icon actual) {
    UsefulTestCase.assertEquals(printIcon(expected), printIcon(actual));
  }

  @NotNull
  public static String printIcon(Icon icon) {
    return printIcon(new StringBuilder(), icon).toString();
  }

  /**
   * Deferred and retrievable icons are unwrapped repeatedly until a concrete icon remains. Layered
   * icons print as "[a,b]" and row icons as "<a,b>", recursing into their parts, and a container
   * with no parts prints as "[]" or "<>".
   */
  @NotNull
  private static StringBuilder printIcon(StringBuilder builder, Icon icon) {
    while (true) {
      if (icon instanceof DeferredIcon) {
        icon = ((DeferredIcon)icon).evaluate();
      }
      else if (icon instanceof RetrievableIcon) {
        icon = ((RetrievableIcon)icon).retrieveIcon();
      }
      else {
        break;
      }
    }

    if (icon instanceof LayeredIcon) {
      builder.append("[");
      for (Icon subicon : ((LayeredIcon)icon).getAllLayers()) {
        printIcon(builder, subicon);
        builder.append(",");
      }
      if (builder.charAt(builder.length() - 1) == ',') {
        builder.deleteCharAt(builder.length() - 1);
      }
      builder.append("]");
      return builder;
    }

    if (icon instanceof RowIcon) {
      builder.append("<");
      for (int i = 0; i < ((RowIcon)icon).getIconCount(); i++) {
        printIcon(builder, ((RowIcon)icon).getIcon(i));
        builder.append(",");
      }
      if (builder.charAt(builder.length() - 1) == ',') {
        builder.deleteCharAt(builder.length() - 1);
      }
      builder.append(">");
      return builder;
    }

    builder.append(iconToText(icon));
    return builder;
  }

  /**
   * Uses the name registered for the icon and falls back to the icon's toString. A null icon
   * yields null, which StringBuilder appends as "null".
   */
  private static String iconToText(Icon icon) {
    if (icon == null) return null;
    String result = ICON_TO_TEXT.get(icon);
    return result == null ? icon.toString() : result;
  }

  /**
   * Filled once when the class loads. Because the icon containers are processed in this order,
   * icons from earlier classes get the short names when names collide.
   */
  private static final Map<Icon, String> ICON_TO_TEXT = new HashMap<>();
  static {
    processIconContainerClass(ICON_TO_TEXT, CidrLangIcons.class);
    processIconContainerClass(ICON_TO_TEXT, CidrProjectModelIcons.class);
    processIconContainerClass(ICON_TO_TEXT, AllIcons.class);
  }

  /**
   * Registers the icons of another container class. Names registered earlier keep priority.
   */
  public static void addIconsClass(Class<?> c) {
    processIconContainerClass(ICON_TO_TEXT, c);
  }

  /**
   * Registers every public, static, non-deprecated Icon field, recursing into nested classes.
   * Retrievable icons are unwrapped so the map key is the concrete icon. The "CodeAssistant"
   * prefix is trimmed from the field name, so "CodeAssistantFoo" is registered as "Foo". A name
   * that is already taken is replaced by its qualified form, and an icon held by several fields
   * keeps the name put last.
   */
  private static void processIconContainerClass(Map<Icon, String> map, @NotNull Class<?> clazz) {
    final String ICON_PREFIX = "CodeAssistant";
    try {
      for (Field field : clazz.getDeclaredFields()) {
        int modifiers = field.getModifiers();
        if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && field.getAnnotation(Deprecated.class) == null) {
          Object value = field.get(null);
          if (value instanceof Icon) {
            if (value instanceof RetrievableIcon) {
              value = ((RetrievableIcon)value).retrieveIcon();
            }
            String name = StringUtil.trimStart(field.getName(), ICON_PREFIX);
            if (map.containsValue(name)) {
              name = getFieldFQN(field, name);
            }
            map.put((Icon)value, name);
          }
        }
      }

      for (Class<?> eachSubclass : clazz.getDeclaredClasses()) {
        processIconContainerClass(map, eachSubclass);
      }
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Joins the field name with its enclosing class names, from outermost to innermost; field Foo in
   * Outer.Inner becomes "Outer.Inner.Foo".
   */
  @NotNull
  private static String getFieldFQN(@NotNull Field field, @NotNull String fieldName) {
    List<String> qualifiers = new ArrayList<>();
    qualifiers.add(fieldName);
    Class<?> declClass = field.getDeclaringClass();
    while (declClass != null) {
      qualifiers.add(declClass.getSimpleName());
      declClass = declClass.getDeclaringClass();
    }
    return StringUtil.join(ContainerUtil.reverse(qualifiers), ".");
  }

  public void expectCompletion(String prefix, String... items) {
    expectCompletion(prefix, 1, items);
  }

  public void expectCompletion(String prefix, int time, String... items) {
    doExpectCompletionContains(prefix, time, true, items);
  }

  public void expectCompletionContains(String prefix, int time, String... items) {
    doExpectCompletionContains(prefix, time, false, items);
  }

  /**
   * Trims the actual lookup strings and treats a missing lookup as an empty list. In exact mode
   * the expected strings go through CompletionResult too, so both sides are sorted before their
   * comma-joined forms are compared. Otherwise the expected strings only need to be contained in
   * the actual ones.
   */
  private void doExpectCompletionContains(String prefix, int time, boolean exactSet, String @NotNull ... expectedItems) {
    List<String> actualItems = ContainerUtil.map(ContainerUtil.notNullize(complete(time).getItems()), String::trim);
    List<LookupElement> expectedLookupElement = new ArrayList<>();
    for (String element : expectedItems) {
      expectedLookupElement.add(LookupElementBuilder.create(element));
    }
    String expectedString = StringUtil.join(new CompletionResult(prefix, expectedLookupElement).getItems(), ", ");
    if (exactSet) {
      String actualString = StringUtil.join(actualItems, ", ");
      UsefulTestCase.assertEquals(expectedString, actualString);
    }
    else {
      UsefulTestCase.assertContainsElements(actualItems, expectedItems);
    }
  }

  /**
   * An empty result prints as "CompletionResult{myPrefix='null', myElements=null}", which is
   * exactly what complete returns when no lookup appears.
   */
  public void expectEmptyCompletion(int time) {
    CompletionResult result = complete(time);
    UsefulTestCase.assertEquals(new CompletionResult(null, null).toString(), result.toString());
  }

  @NotNull
  public CompletionResult complete() {
    return complete(1);
  }

  public CompletionResult complete(CompletionType type) {
    return complete(type, 1);
  }

  @NotNull
  public CompletionResult complete(int time) {
    return complete(CompletionType.BASIC, time);
  }

  /**
   * The time argument is the invocation count passed to the completion handler. When a lookup is
   * shown, its prefix is the pattern of the first item.
   */
  @NotNull
  public CompletionResult complete(@NotNull CompletionType type, int time) {
    new CodeCompletionHandlerBase(type).invokeCompletion(getProject(), getEditor(), time);

    final LookupImpl lookup = (LookupImpl)LookupManager.getActiveLookup(getEditor());
    if (lookup == null) {
      return new CompletionResult(null, null);
    }
    else {
      return new CompletionResult(lookup.itemPattern(lookup.getItems().get(0)), lookup.getItems());
    }
  }

  /**
   * Snapshot of a completion lookup: its prefix and its elements. Both are null when no lookup was
   * shown, and every items getter then returns null too.
   */
  public static class CompletionResult {
    private final String myPrefix;
    private final List<LookupElement> myElements;

    public CompletionResult(String prefix, List<LookupElement> elements) {
      myPrefix = prefix;
      myElements = elements;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      CompletionResult other = (CompletionResult)o;
      // Compares the prefixes and the sorted lookup strings; Comparing.equal also treats two null
      // item lists as equal.
      return Objects.equals(myPrefix, other.myPrefix)
             && Comparing.equal(getItems(), other.getItems());
    }

    @Override
    public int hashCode() {
      int result = myPrefix.hashCode();
      result = 31 * result + getItems().hashCode();
      return result;
    }

    @Override
    public String toString() {
      return "CompletionResult{myPrefix='" + myPrefix + "', myElements=" + getItems() + '}';
    }

    public List<String> getItems() {
      return getItemImpl(LookupElement::getLookupString);
    }

    /**
     * Elements the filter rejects are dropped. The remaining lookup strings are sorted only when
     * requested.
     */
    public List<String> getItems(boolean sorted, @Nullable Function<? super LookupElement, Boolean> filter) {
      return getItemImpl(element ->
        (filter != null && !filter.apply(element)) ? null : element.getLookupString(), sorted
      );
    }

    public List<String> getFullRenderedItems() {
      return getFullRenderedItems(true, null);
    }

    /**
     * Prefers an element's expensive renderer over the default rendering. Each element prints as
     * item text, tail text and ":type". Struck-out elements are wrapped in "~", so "foo" with tail
     * "(int x)" and type "void" becomes "~foo(int x):void~" when deprecated.
     */
    public List<String> getFullRenderedItems(boolean sorted, @Nullable final Function<? super LookupElement, Boolean> filter) {
      return getItemImpl(element -> {
        if (filter != null && !filter.apply(element)) {
          return null;
        }

        final LookupElementRenderer<LookupElement> expensiveRenderer = element.getExpensiveRenderer();
        final LookupElementPresentation presentation;
        if (expensiveRenderer != null) {
          presentation = new LookupElementPresentation();
          expensiveRenderer.renderElement(element, presentation);
        }
        else {
          presentation = LookupElementPresentation.renderElement(element);
        }

        StringBuilder buffer = new StringBuilder();
        if (presentation.isStrikeout()) {
          buffer.append("~");
        }
        if (presentation.getItemText() != null) {
          buffer.append(presentation.getItemText());
        }
        if (presentation.getTailText() != null) {
          buffer.append(presentation.getTailText());
        }
        if (presentation.getTypeText() != null) {
          buffer.append(":").append(presentation.getTypeText());
        }
        if (presentation.isStrikeout()) {
          buffer.append("~");
        }
        return buffer.toString();
      }, sorted);
    }

    /**
     * Renders every element with its default rendering and sorts the results by item text.
     */
    public List<LookupElementPresentation> getRenderedElementPresentations() {
      if (myElements == null) {
        return null;
      }
      return myElements.stream()
        .map(element -> LookupElementPresentation.renderElement(element))
        .sorted(Comparator.comparing(LookupElementPresentation::getItemText))
        .collect(Collectors.toList());
    }

    @Nullable
    public List<LookupElement> getElements() {
      if (myElements == null) return null;
      return Collections.unmodifiableList(myElements);
    }

    /**
     * A null result from the mapping function drops the element; the remaining strings are sorted
     * only when requested.
     */
    @Nullable
    private List<String> getItemImpl(Function<LookupElement, @Nullable String> map, boolean sorted) {
      if (myElements == null) {
        return null;
      }

      final List<String> answer = new ArrayList<>();
      for (LookupElement element : myElements) {
        final String mapped = map.apply(element);
        if (mapped != null) {
          answer.add(map.apply(element));
        }
      }

      if (sorted) {
        Collections.sort(answer);
      }
      return answer;
    }

    @Nullable
    private List<String> getItemImpl(Function<LookupElement, String> map) {
      return getItemImpl(map, true);
    }
  }

  public void checkFolding(final String content, final String folded) {
    checkFolding(content, folded, "test.m");
  }

  public void checkFoldingCPP(final String content, final String folded) {
    checkFolding(content, folded, "test.cpp");
  }

  public PsiFile checkFolding(final String content, final String folded, final String fileName) {
    return checkFolding(content, folded, false, fileName, true);
  }

  /**
   * Strips margins from both texts and configures the file. It optionally runs the CollapseBlock
   * action and runs highlighting so the folding passes finish, then compares the editor's folding
   * description with the expected text.
   */
  public <T extends PsiFile> T checkFolding(String content,
                                            String folded,
                                            boolean performCollapseBlock,
                                            String fileName, boolean waitForCodePass) {
    content = CidrTestUtils.trimMargin(content);
    folded = CidrTestUtils.trimMargin(folded);

    final T file = configureByText(content, fileName);
    if (performCollapseBlock) {
      getFixture().performEditorAction("CollapseBlock");
    }
    if (waitForCodePass) {
      getFixture().doHighlighting();
    }
    UsefulTestCase.assertEquals(folded, ((CodeInsightTestFixtureImpl)getFixture()).getFoldingDescription(true, false));
    return file;
  }

  public void assertLanguageStandard(@NotNull String relativeFile, OCLanguageStandard @NotNull ... expected) {
    final PsiFile psiFile = myProjectFixture.getProjectSubPsiFile(relativeFile);
    assertLanguageStandard(psiFile, expected);
  }

  /**
   * Passes when the standard computed for the file is any one of the expected values.
   */
  public void assertLanguageStandard(@NotNull final PsiFile file, OCLanguageStandard @NotNull ... expected) {
    ApplicationManager.getApplication().runReadAction(() -> {
      final OCLanguageStandard std = OCCompilerFeaturesHelper.getFeatureForFile(file, null, OCCompilerFeatures.LANGUAGE_STANDARD);
      Assert.assertTrue("Wrong language standard for " + file.getName() + "\n\texpected: " + Arrays.toString(expected) + "\n\tactual:   " + std,
                        ArrayUtil.contains(std, expected));
    });
  }

  public void assertClangFeature(@NotNull String relativeFile, @NotNull String feature, @Nullable String value) {
    doAssertClangFeatureOrExtension(true, null, relativeFile, feature, value);
  }

  public void assertClangFeature(@NotNull OCResolveConfiguration configuration,
                                 @NotNull String relativeFile,
                                 @NotNull String feature,
                                 @Nullable String value) {
    doAssertClangFeatureOrExtension(true, configuration, relativeFile, feature, value);
  }

  public void assertClangExtension(@NotNull String relativeFile, @NotNull String feature, @Nullable String value) {
    doAssertClangFeatureOrExtension(false, null, relativeFile, feature, value);
  }

  /**
   * Builds a "__has_feature(name)" or "__has_extension(name)" call and parses it as an expression
   * in the context of the file with the requested configuration. A literal result is compared by
   * its unescaped text, and anything else by its source text. A null expected value means the call
   * must remain unexpanded; for example, expecting "1" for "__has_feature(cxx_rvalue_references)"
   * requires the literal 1. An empty actual text becomes null.
   */
  void doAssertClangFeatureOrExtension(boolean isFeature,
                                       @Nullable OCResolveConfiguration configuration,
                                       @NotNull String relativeFile,
                                       @NotNull String name,
                                       @Nullable String value) {
    final String kind = isFeature ? "feature" : "extension";
    final String macroCallText = "__has_" + kind + "(" + name + ")";

    final PsiFile file = setFileConfiguration(configuration, myProjectFixture.getProjectSubPsiFile(relativeFile));
    final OCExpression expression =
      WriteAction.computeAndWait(() -> OCElementFactory.expressionFromText(macroCallText, file, false));
    ApplicationManager.getApplication().runReadAction(() -> {
      final String expectedValue = value == null ? macroCallText : value;
      final String actualValue =
        (expression instanceof OCLiteralExpression) ? ((OCLiteralExpression)expression).getUnescapedLiteralText() : expression.getText();
      UsefulTestCase.assertEquals(kind + " " + name + " expected to be " + expectedValue + " in file " + relativeFile, expectedValue,
                                  StringUtil.nullize(actualValue));
    });
  }

  @NotNull
  public CompletionResult assertAutoPopup(@NotNull String text, @NotNull String typedText, @NotNull OCLanguageKind ocLanguageKind, boolean shouldPopup) {
    configureByText(text, ocLanguageKind);
    return assertAutoPopup(typedText, shouldPopup);
  }

  /**
   * Types with pauses so the auto-popup can appear, then requires a lookup or the absence of one.
   * The returned result is built the same way as in complete.
   */
  @NotNull
  public CompletionResult assertAutoPopup(@NotNull String typedText, boolean shouldPopup) {
    typeWithPauses(typedText);
    LookupImpl lookup = getLookup();
    if (shouldPopup) {
      Assert.assertNotNull(lookup);
    }
    else {
      UsefulTestCase.assertNull(lookup);
    }
    if (lookup == null) {
      return new CompletionResult(null, null);
    }
    else {
      final List<LookupElement> items = lookup.getItems();
      return new CompletionResult(lookup.itemPattern(items.get(0)), items);
    }
  }

  @Nullable
  private LookupImpl getLookup() {
    return (LookupImpl)LookupManager.getActiveLookup(getEditor());
  }

  /**
   * Sets the user-selected configuration inside a write action. If that invalidated the PSI, a new
   * tree of the same language is taken from the view provider, so callers must use the returned
   * file. It then flushes pending dispatch-thread events when running off that thread, waits for
   * indexing, and processes pending symbol tables in smart mode.
   */
  @NotNull
  public <T extends PsiFile> T setFileConfiguration(final @Nullable OCResolveConfiguration configuration, final @NotNull T file) {
    final T result = WriteAction.computeAndWait(() -> {
      OCFileActiveConfigurationCache.setUserSelectedConfiguration(file, configuration);

      if (file.isValid()) {
        return file;
      } else {
        final FileViewProvider provider = PsiManager.getInstance(getProject()).findViewProvider(file.getVirtualFile());
        //noinspection unchecked
        return (T)provider.getPsi(file.getLanguage());
      }
    });

    // flush pending EDT events before waiting for indexes and symbol tables
    final Application application = ApplicationManager.getApplication();
    if (!application.isDispatchThread()) {
      //noinspection TestOnlyProblems
      application.invokeAndWait(PlatformTestUtil::dispatchAllInvocationEventsInIdeEventQueue);
    }
    IndexingTestUtil.waitUntilIndexesAreReady(getProject());
    //noinspection TestOnlyProblems
    DumbService.getInstance(getProject()).runReadActionInSmartMode(
      () -> FileSymbolTablesCache.getInstance(getProject()).ensurePendingFilesProcessed());
    return result;
  }

  /**
   * Expected or actual state of one name in a file: declared, resolved (optionally with a macro
   * replacement) or not resolved. toString prints, for example, "resolved FOO=1" or "declared x".
   */
  public static class DefineDescription {
    final String name;
    final State state;
    final String value;

    public enum State {declared, resolved, not_resolved}

    public DefineDescription(String name, State state, String value) {
      this.name = name;
      this.state = state;
      this.value = value;
    }

    @Override
    public String toString() {
      return state + " " + name + (value != null ? "=" + value : "");
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      DefineDescription that = (DefineDescription)o;
      if (state != that.state) return false;
      if (!Objects.equals(name, that.name)) return false;
      if (!Objects.equals(value, that.value)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      int result = name != null ? name.hashCode() : 0;
      result = 31 * result + state.hashCode();
      result = 31 * result + (value != null ? value.hashCode() : 0);
      return result;
    }
  }

  @NotNull
  public static DefineDescription resolved(@NotNull String name) {
    return new DefineDescription(name, DefineDescription.State.resolved, null);
  }

  @NotNull
  public static DefineDescription resolved(@NotNull String name, @NotNull String value) {
    return new DefineDescription(name, DefineDescription.State.resolved, value);
  }

  @NotNull
  public static DefineDescription notResolved(@NotNull String name) {
    return new DefineDescription(name, DefineDescription.State.not_resolved, null);
  }

  @NotNull
  public static DefineDescription declared(@NotNull String name) {
    return new DefineDescription(name, DefineDescription.State.declared, null);
  }

  @NotNull
  public String convertToOsDependentPath(@NotNull String anyPath) {
    return SystemInfo.isWindows ? anyPath.replace('/', '\\') : anyPath;
  }

  /**
   * Each row is a macro name and the expected printed form of its definition, looked up in the
   * source parsing context of the configuration. All undefined or mismatching macros are collected
   * first and reported together.
   */
  public static void assertDefines(@NotNull OCResolveConfiguration configuration,
                                   @NotNull OCFile ocFile,
                                   String @NotNull [] @NotNull [] cmdLineDefines) {
    OCInclusionContext context = OCInclusionContext.sourceParsingContext(configuration, ocFile.getKind(), ocFile);
    List<String> problems = new ArrayList<>();
    for (String[] macroName2Value : cmdLineDefines) {
      OCMacroSymbol def = context.getDefinition(macroName2Value[0]);
      if (def == null) {
        problems.add("Undefined macro " + macroName2Value[0]);
      }
      else if (!macroName2Value[1].equals(def.toString())) {
        problems.add("Wrong macro from compiler flag:\n" +
                     "expected: " + macroName2Value[1] + "\n" +
                     "actual: " + def);
      }
    }
    UsefulTestCase.assertEmpty(problems);
  }

  /**
   * Switches the file to the configuration and flushes the event queue. It then walks the file on
   * the dispatch thread in a read action, recording macro calls as resolved with their replacement
   * text, references as resolved or not resolved, and declarations not produced by macros as
   * declared. A declarator named "ignore" is skipped, and the list must match in walk order.
   */
  public void assertDefines(@NotNull OCResolveConfiguration configuration, @NotNull PsiFile file, DefineDescription... expectedDefines) {
    List<DefineDescription> actual = new ArrayList<>();

    final PsiFile finalFile = setFileConfiguration(configuration, file);
    ApplicationManager.getApplication().invokeAndWait(() -> {});

    EdtTestUtil.runInEdtAndWait(() -> ApplicationManager.getApplication().runReadAction(() -> finalFile.accept(new OCRecursiveVisitor() {
      @Override
      public void visitOCElement(OCElement elem) {
        if (elem instanceof OCReferenceElement) {
          if (elem.getParent() instanceof OCMacroCall) {
            actual.add(resolved(((OCReferenceElement)elem).getName(), ((OCMacroCall)elem.getParent()).getReplacementText()));
          }
          else if (elem.getParent() instanceof OCReferenceExpression || elem.getParent() instanceof OCTypeElement) {
            OCReferenceElement referenceElement = (OCReferenceElement)elem;
            actual.add(referenceElement.resolve() != null ? resolved(referenceElement.getName()) : notResolved(referenceElement.getName()));
          }
        }
        else if (OCElementUtil.getElementMacroCall(elem) == null && elem instanceof OCDeclaration) {
          List<OCDeclarator> declarators = ((OCDeclaration)elem).getDeclarators();
          OCTypeElement type = ((OCDeclaration)elem).getTypeElement();
          // A declaration without declarators is recorded as not resolved under its type text, and
          // one with an empty type under its first declarator's text.
          if (declarators.isEmpty()) {
            actual.add(notResolved(type.getText()));
          }
          else if (type.isEmpty()) {
            actual.add(notResolved(declarators.get(0).getText()));
          }
          else {
            final String name = declarators.get(0).getName();
            if (!"ignore".equals(name)) {
              actual.add(declared(name));
            }
          }
        }
        super.visitOCElement(elem);
      }
    })));
    UsefulTestCase.assertOrderedEquals("Incorrect defines for file " + file.getName() + " in config " + configuration.getDisplayName(), actual,
                                       expectedDefines);
  }

  /**
   * Expected or actual include: the directive text with its quotes or angle brackets, and the
   * target as a PSI file, a bare file name, or neither when unresolved. toString prints
   * "text->path" or "text-><unresolved>".
   */
  public static final class IncludeDescription {
    @NotNull
    String includeText;
    String includedPath;
    PsiFile includedFile;

    private IncludeDescription(@NotNull String includeText) {
      this.includeText = includeText;
    }

    private IncludeDescription(@NotNull String includeText, @NotNull String includedPath) {
      this.includeText = includeText;
      this.includedPath = includedPath;
    }

    private IncludeDescription(@NotNull String includeText, @NotNull PsiFile includedFile) {
      this.includeText = includeText;
      this.includedFile = includedFile;
    }

    @Override
    public String toString() {
      String result = includeText + "->";
      if (includedFile != null) {
        result += includedFile.getVirtualFile().getPath();
      }
      else if (includedPath != null) {
        result += includedPath;
      } else {
        result += "<unresolved>";
      }
      return result;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      IncludeDescription that = (IncludeDescription)o;
      if (!includeText.equals(that.includeText)) return false;
      if (!Objects.equals(includedFile, that.includedFile)) return false;
      if (!Objects.equals(includedPath, that.includedPath)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      int result = includeText.hashCode();
      result = 31 * result + (includedPath != null ? includedPath.hashCode() : 0);
      result = 31 * result + (includedFile != null ? includedFile.hashCode() : 0);
      return result;
    }
  }

  @NotNull
  public static IncludeDescription unresolved(@NotNull String includeText) {
    return new IncludeDescription(includeText);
  }

  @NotNull
  public static IncludeDescription inc(@NotNull String includeText, @NotNull PsiFile includeFile) {
    return new IncludeDescription(includeText, includeFile);
  }

  @NotNull
  public static IncludeDescription inc(@NotNull String includeText, @NotNull String includedPath) {
    return new IncludeDescription(includeText, includedPath);
  }

  /**
   * Lists the file's include directives in order under the given configuration. A target inside
   * the project directory is recorded by its PSI file, one outside it by file name only, and a
   * missing target as unresolved.
   */
  public void assertIncludes(@NotNull OCResolveConfiguration configuration, @NotNull OCFile file, IncludeDescription... expected) {
    file = setFileConfiguration(configuration, file);

    final OCFile finalFile = file;
    ApplicationManager.getApplication().invokeAndWait(() -> {});
    EdtTestUtil.runInEdtAndWait(() -> ReadAction.runBlocking(() -> {
      List<IncludeDescription> actual = new ArrayList<>();
      for (OCIncludeDirective each : finalFile.findIncludeDirectives()) {
        boolean library = each.isAngleBrackets();
        String pref = library ? "<" : "\"";
        String suf = library ? ">" : "\"";
        String importedText = pref + each.getReferenceText() + suf;
        PsiFile importedFile = each.getIncludedFile();
        IncludeDescription desc;
        if (importedFile == null) {
          desc = new IncludeDescription(importedText);
        }
        else if (VfsUtilCore.isAncestor(myProjectFixture.getProjectDir(), importedFile.getVirtualFile(), false)) {
          desc = new IncludeDescription(importedText, importedFile);
        }
        else {
          desc = new IncludeDescription(importedText, importedFile.getName());
        }
        actual.add(desc);
      }

      UsefulTestCase.assertOrderedEquals("incorrect imports in configuration " + configuration.getDisplayName() + " for file " + finalFile.getName(), actual, expected);
    }));
  }

  /**
   * Climbs from the leaf at the offset through the language's breadcrumb provider, keeping the
   * elements the provider accepts, and reverses the list so the outermost crumb comes first.
   * Returns an empty list when there is no leaf at the offset or no provider for the language.
   */
  public @NotNull List<Crumb> getBreadcrumbsAt(int offset) {
    PsiElement element = getFile().findElementAt(offset);
    if (element == null) return Collections.emptyList();
    Language language = element.getContainingFile().getLanguage();
    BreadcrumbsProvider provider = BreadcrumbsUtil.getInfoProvider(language);
    if (provider == null) return Collections.emptyList();
    List<Crumb> result = new ArrayList<>();
    while (element != null) {
      if (provider.acceptElement(element)) {
        result.add(new Crumb.Impl(provider, element));
      }
      element = provider.getParent(element);
    }
    return ContainerUtil.reverse(result);
  }
}
