/*
 * Supports tests by locating test data directories under the sources root, creating temporary
 * files and directories, and editing files either through the IDE virtual file system or directly
 * on disk. Temporary entries go into one shared set that tearDown deletes, so tearDown has to run
 * after the test is done with them. copyTestData copies a folder or unpacks a zip into a target
 * directory and removes any .idea directories. In symlinked mode it then moves the project to a
 * "-real" sibling and leaves a relative symlink under the original name. External edits write the
 * java.io file, bump its timestamp, then refresh the VirtualFile synchronously so the VFS sees the
 * new content.
 */
package com.jetbrains.cidr;

import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.io.IoTestUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.io.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import org.assertj.core.api.Assertions;
import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance keeps its own set of temporary files, so one fixture per test keeps cleanup
 * separate.
 */
public class CidrTestDataFixture {

  /**
   * In symlinked mode the copied project's real contents live at its name plus this suffix, and a
   * symlink takes the plain name.
   */
  @NotNull
  public static final String REAL_PROJECT_DIR_SUFFIX = "-real";

  /**
   * Entries here are deleted by tearDown; createTempIODir(false) skips this set, so the caller
   * owns that directory.
   */
  @NotNull
  private final Set<File> myTempFiles = new HashSet<>();

  /**
   * When true, copyTestData replaces the copied project directory with a symlink to a "-real"
   * sibling.
   */
  private final boolean myCreateSymLinkedProject;

  /**
   * Null is allowed so fixtures without test data can still make temp files; only getTestDataDir
   * and getTestDataFile then fail.
   */
  @Nullable
  private final File myTestDataDir;

  public CidrTestDataFixture(@Nullable Path testDataDir) {
    this(testDataDir, false);
  }

  public CidrTestDataFixture(@Nullable Path testDataDir, boolean createSymlinkedProject) {
    myTestDataDir = testDataDir != null ? testDataDir.toFile() : null;
    myCreateSymLinkedProject = createSymlinkedProject;
  }

  @NotNull
  public String getId() {
    // getClass() is the runtime class, so a subclass gets its own name; with this class the id is
    // "CidrTestDataFixturecidr_test_".
    return getClass().getSimpleName() + getUniqueTempPrefix();
  }

  @NotNull
  public static Path getRegressionTestData() {
    // Each locator only resolves a path against the root from CidrPathManager; none checks that
    // the directory exists.
    return CidrPathManager.getCidrSourcesRoot().resolve("regression-testData");
  }

  @NotNull
  public static Path getAsmTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("cidr-asm/tests/testData");
  }

  @NotNull
  public static Path getCustomCompilerTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("cidr-custom-compiler/tests/testData");
  }

  @NotNull
  public static Path getCMakeTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-cmake/tests/testData");
  }

  @NotNull
  public static Path getCMakeClassicTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-cmake/tests-classic/testData");
  }

  @NotNull
  public static Path getCMakePythonClassicTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-cmake/python/tests-classic/testData");
  }

  @NotNull
  public static Path getMakefileTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-makefile/tests/testData");
  }

  @NotNull
  public static Path getDoxygenTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("cidr-lang/doxygen/tests/testData");
  }

  @NotNull
  public static Path getCMakePsiTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-cmake/psi/tests/testData");
  }

  @NotNull
  public static Path getCMakePsiClassicTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-cmake/psi/tests-classic/testData");
  }

  @NotNull
  public static Path getCppDiagnosticsTestData() {
    // Resolved against the root's parent, so the result lies beside the sources root rather than
    // inside it.
    return CidrPathManager.getCidrSourcesRoot().getParent().resolve("contrib/cpp-diagnostics/cmake/testData");
  }

  @NotNull
  public static Path getClangdTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("cidr-clangd/tests/testData");
  }

  @NotNull
  public static Path getClangdClassicTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("cidr-clangd/tests-classic/testData");
  }

  @NotNull
  public static Path getLangTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("cidr-lang/testData");
  }

  @NotNull
  public static Path getModuleMapLanguageTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("cidr-modulemap-language/tests/testData");
  }

  @NotNull
  public static Path getTranslateCodeTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("cidr-translateCode/tests/testData");
  }

  @NotNull
  public static Path getDfaTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-dfa/testData");
  }

  @NotNull
  public static Path getRunFileTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-runFile/tests/testData");
  }

  @NotNull
  public static Path getDebuggerTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("cidr-debugger/core/tests/testData");
  }

  @NotNull
  public static Path getDebuggerMcpTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("cidr-debugger/mcp/tests/testData");
  }

  @NotNull
  public static Path getCoverageTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("cidr-coverage/tests/testData");
  }

  @NotNull
  public static Path getCLionCoverageClassicTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-coverage/tests-classic/testData");
  }

  @NotNull
  public static Path getCLionTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion/main/testData");
  }

  @NotNull
  public static Path getCLionExecutionClassicTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-execution/tests-classic/testData");
  }

  @NotNull
  public static Path getCLionTestsClassicTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion/tests-classic/testData");
  }

  @NotNull
  public static Path getCLionMCPTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-mcp-nova/tests/testData");
  }

  @NotNull
  public static Path getQmlTestData() {
    // The ".." step is resolved by normalize(), so the returned path contains no ".." segment.
    return CidrPathManager.getCidrSourcesRoot().resolve("../plugins/qml/qml-common/testData").normalize();
  }

  @NotNull
  public static Path getProjectStatusTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-projectStatus/tests/testData");
  }

  @NotNull
  public static Path getWestClassicTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-west/tests-classic/testData");
  }

  @NotNull
  public static Path getToolchainsTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-toolchains/tests/testData");
  }

  @NotNull
  public static Path getToolchainsClassicTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-toolchains/tests-classic/testData");
  }

  @NotNull
  public static Path getEmbeddedClassicTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-embedded/tests-classic/testData");
  }

  @NotNull
  public static Path getEmbeddedMcpTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-embedded/mcp/tests/testData");
  }

  @NotNull
  public static Path getPlatformioTestData() {
    // Like the cpp-diagnostics path, this one starts from the parent of the sources root.
    return CidrPathManager.getCidrSourcesRoot().getParent().resolve("contrib/platformio/testData");
  }

  @NotNull
  public static Path getOpenFolderTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-openfolder/tests/testData");
  }

  @NotNull
  public static Path getProjectModelClassicTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("cidr-projectModel/tests-classic/testData");
  }

  @NotNull
  public static Path getCompDBTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-compdb/tests/testData");
  }

  @NotNull
  public static Path getCompDBClassicTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-compdb/tests-classic/testData");
  }

  @NotNull
  public static Path getCidrProfilingTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("cidr-profiling/tests/testData");
  }

  @NotNull
  public static Path getProfilingTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-profiling/tests/testData");
  }

  @NotNull
  public static Path getPackageManagerTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-packageManager/tests/testData");
  }

  @NotNull
  public static Path getMesonTestData() {
    return CidrPathManager.getCidrSourcesRoot().resolve("clion-meson/tests/testData");
  }

  public final boolean isSymlinked() {
    return myCreateSymLinkedProject;
  }

  @NotNull
  public final File getTestDataDir() {
    if (myTestDataDir == null) {
      throw new UnsupportedOperationException("No test data. Please override CidrTestCase.createTestDataFixture");
    }
    return myTestDataDir;
  }

  @NotNull
  public final File getTestDataFile(@NotNull String testDataRelativePath) {
    // The file is not checked for existence, so a wrong relative path fails only when the test
    // reads it.
    return new File(getTestDataDir(), testDataRelativePath);
  }

  @NotNull
  public final VirtualFile createTempDir() {
    // The directory is registered for tearDown and must be visible to the VFS, or getVirtualFile
    // fails the test.
    return getVirtualFile(createTempIODir());
  }

  @NotNull
  public final File createTempIODir() {
    // Defaults to deleting the directory at tearDown.
    return this.createTempIODir(true);
  }

  @NotNull
  public String getUniqueTempPrefix() {
    // Overriding this changes both getId and the names of temp directories, though not temp file
    // names.
    return "cidr_test_";
  }

  @NotNull
  public File createTempIODir(boolean deleteOnTearDown) {
    File result;
    try {
      // The random UUID keeps names unique when several tests create directories at the same time.
      String randomName = getUniqueTempPrefix() + UUID.randomUUID();
      // Arguments are prefix, null suffix and no delete-on-exit; the canonical form resolves any
      // symlink in the system temp path.
      result = FileUtil.createTempDirectory(randomName, null, false).getCanonicalFile();
      if (deleteOnTearDown) {
        myTempFiles.add(result);
      }
    }
    catch (IOException e) {
      // IOException is rethrown unchecked so callers need no throws clause.
      throw new RuntimeException(e);
    }
    return result;
  }

  public void tearDown() {
    // The set is not cleared, so a second tearDown retries deleting the same paths.
    for (File each : myTempFiles) FileUtil.delete(each);
  }

  @NotNull
  public final VirtualFile createTempFile() {
    return createTempFile("");
  }

  @NotNull
  public final VirtualFile createTempFile(@NotNull String content) {
    return prepareFile(createTempIOFile(), content);
  }

  @NotNull
  public final VirtualFile createTempFile(@NotNull String content, @NotNull String suffix) {
    return prepareFile(createTempIOFile(suffix), content);
  }

  @NotNull
  private static VirtualFile prepareFile(@NotNull File f, @NotNull String content) {
    try {
      // Content is encoded with the platform default charset.
      FileUtil.writeToFile(f, content.getBytes(Charset.defaultCharset()));
      return getVirtualFile(f);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @NotNull
  private static VirtualFile getVirtualFile(@NotNull File f) {
    // The refresh-and-find lets the VFS pick up a file just created on disk; a null result fails
    // the test.
    VirtualFile result = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(f);
    TestCase.assertNotNull("Could not find virtual file for " + f.getPath(), result);
    // Synchronous, recursive refresh, so for a directory its children are loaded before the
    // VirtualFile is returned.
    VfsUtil.markDirtyAndRefresh(false, true, true, result);
    return result;
  }

  @NotNull
  public final File createTempIOFile() {
    return createTempIOFile("");
  }

  @NotNull
  public final File createTempIOFile(@NotNull String suffix) {
    // Temp files always use this fixed prefix, independent of getUniqueTempPrefix.
    return createTempIOFile("cidr_test_file_", suffix);
  }

  @NotNull
  public final File createTempIOFile(@NotNull String prefix, @NotNull String suffix) {
    File f;
    try {
      // The true flag also marks the file for deletion at JVM exit, in addition to tearDown.
      f = FileUtil.createTempFile(prefix, suffix, true);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    Assertions.assertThat(f).exists();
    myTempFiles.add(f);

    return f;
  }

  @NotNull
  public final VirtualFile createFile(@NotNull VirtualFile dir, @NotNull String name, @NotNull String content) {
    try {
      // VFS changes need a write action; computeAndWait blocks until it finishes and returns the
      // file. An existing child is reused and overwritten, so repeating a name does not fail.
      return WriteAction.computeAndWait(() -> {
        VirtualFile childFile = dir.findChild(name);
        if (childFile == null) {
          childFile = dir.createChildData(this, name);
        }
        childFile.setBinaryContent(content.getBytes(Charset.defaultCharset()));
        return childFile;
      });
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static void updateFileText(@NotNull VirtualFile file, @NotNull String append) throws IOException {
    // The current text is read and the concatenation saved in one write action.
    WriteAction.runAndWait(() -> VfsUtil.saveText(file, VfsUtilCore.loadText(file) + append));
  }

  public final void writeFileTextExternally(@NotNull VirtualFile file, @NotNull String text) throws IOException {
    // The write bypasses the VFS, so the non-recursive synchronous refresh is what makes the
    // VirtualFile see the new text.
    writeIOFileText(VfsUtilCore.virtualToIoFile(file), text);
    file.refresh(false, false);
  }

  public void updateFileTextExternally(@NotNull VirtualFile file, @NotNull String append) throws IOException {
    updateIOFileText(VfsUtilCore.virtualToIoFile(file), append);
    file.refresh(false, false);
  }

  public static void writeIOFileText(@NotNull File file, @NotNull String text) throws IOException {
    FileUtil.writeToFile(file, text);
    // Bumping the timestamp makes a rewrite within the same second still show a newer modification
    // time.
    updateFileTimestamp(file);
  }

  public static void updateIOFileText(@NotNull File file, @NotNull String append) throws IOException {
    // The old text is read as UTF-8 and the appended result is written through writeIOFileText,
    // which also bumps the timestamp.
    writeIOFileText(file, FileUtil.loadFile(file, StandardCharsets.UTF_8) + append);
  }

  public void updateFileText(@NotNull  VirtualFile file, @NotNull String replaceString, @NotNull String replaceWith) throws IOException {
    String original = VfsUtilCore.loadText(file);
    // The replacement is literal and covers every occurrence: "a b a" with "a" to "c" gives "c b
    // c". The assertion fails when nothing changes, including when replaceWith equals
    // replaceString.
    String replaced = original.replace(replaceString, replaceWith);
    Assertions.assertThat(original).withFailMessage(replaceString + " not found in \n" + original).isNotEqualTo(replaced);
    WriteAction.runAndWait(() -> VfsUtil.saveText(file, replaced));
  }

  public void updateFileTextExternally(@NotNull VirtualFile file, @NotNull String replaceString, @NotNull String replaceWith) throws IOException {
    updateIOFileText(VfsUtilCore.virtualToIoFile(file), replaceString, replaceWith);
    file.refresh(false, false);
  }

  public void updateIOFileText(@NotNull File file, @NotNull String replaceString, @NotNull String replaceWith) throws IOException {
    // The true flag converts line separators to "\n", so search strings written with "\n" also
    // match files that use CRLF.
    String original = FileUtil.loadFile(file, "UTF-8", true);
    String replaced = original.replace(replaceString, replaceWith);
    Assertions.assertThat(original).withFailMessage(replaceString + " not found in \n" + original).isNotEqualTo(replaced);
    FileUtil.writeToFile(file, replaced);
    updateFileTimestamp(file);
  }

  public static void updateFileTimestamp(File @NotNull ... files) {
    for (final File file : files) {
      // 3000 ms is added to the file's own time, not to now: 10000 becomes 13000. The test fails
      // if setLastModified returns false, and zero files does nothing.
      TestCase.assertTrue(file.setLastModified(file.lastModified() + 3000L));
    }
  }

  public static void updateFileRegexpText(@NotNull VirtualFile file,
                                          @NotNull final @RegExp String regexp,
                                          @NotNull String replaceWith) throws IOException {
    // Defaults to failing when the pattern has no match.
    updateFileRegexpText(file, regexp, replaceWith, true);
  }

  public static void updateFileRegexpText(@NotNull VirtualFile file,
                                          @NotNull final @RegExp String regexp,
                                          @NotNull String replaceWith,
                                          boolean failIfNotFound) throws IOException {
    String original = VfsUtilCore.loadText(file);
    // With failIfNotFound false and no match, the text is saved back unchanged.
    String replaced = replaceFirstDotAll(original, regexp, replaceWith, failIfNotFound);
    WriteAction.runAndWait(() -> VfsUtil.saveText(file, replaced));
  }
  
  public static void updateIOFileRegexpText(@NotNull File file,
                                            @NotNull final @RegExp String regexp,
                                            @NotNull String replaceWith) throws IOException {
    String original = FileUtil.loadFile(file, StandardCharsets.UTF_8);
    // Unlike the VFS variant, a missing match always fails here, and the timestamp is bumped after
    // the write.
    String replaced = replaceFirstDotAll(original, regexp, replaceWith, true);
    FileUtil.writeToFile(file, replaced);
    updateFileTimestamp(file);
  }

  @NotNull
  private static String replaceFirstDotAll(@NotNull String original, @NotNull @RegExp String regexp, @NotNull String replaceWith, boolean failIfNotFound) {
    // DOTALL lets "." match line breaks, so "begin.*end" can span lines. replaceWith follows
    // Matcher rules, so "$1" refers to a group.
    Pattern pattern = Pattern.compile(regexp, Pattern.DOTALL);
    if (failIfNotFound) {
      Assertions.assertThat(original).withFailMessage(regexp + " not found in \n" + original).containsPattern(pattern);
    }
    // Only the first match is replaced.
    return pattern.matcher(original).replaceFirst(replaceWith);
  }

  @NotNull
  public File copyTestData(@NotNull File folderOrZipToCopy, @NotNull File toDir) {
    File dir = toDir;
    String action = null;
    try {
      //noinspection SpellCheckingInspection
      if (folderOrZipToCopy.isFile() && FileUtilRt.extensionEquals(folderOrZipToCopy.getName(), "zip")) {
        action = "extract";
        // Entries go straight into toDir, so dir stays equal to toDir and the project folder name
        // is derived later.
        ZipUtil.extract(folderOrZipToCopy, toDir, null);
      }
      else {
        action = "copy";
        // A copied folder keeps its own name as a child of toDir.
        dir = new File(toDir, folderOrZipToCopy.getName());
        FileUtil.copyDir(folderOrZipToCopy, dir);
      }

      // The anchored mask matches only entries named exactly ".idea", searched under dir; for a
      // zip this covers all of toDir.
      List<File> ideaDirs = FileUtil.findFilesOrDirsByMask(IDEA_DIR_NAME_PATTERN, dir);
      for (File ideaDir : ideaDirs) {
        // Only directories are removed; a plain file named .idea is kept.
        if (ideaDir.isDirectory()) {
          System.out.println("WARN: '" + ".idea" + "' found in test project and will be deleted during copy: " +
                             ideaDir.getPath());
          FileUtil.delete(ideaDir);
        }
      }
    }
    catch (IOException e) {
      // action tells which step failed, for example "Can't extract test data from a.zip to
      // /tmp/t".
      throw new RuntimeException("Can't " + action + " test data from " + folderOrZipToCopy + " to " + toDir, e);
    }
    // For a zip the archive is assumed to hold a top folder named like the zip file without its
    // extension, so callers get "x" under toDir for "x.zip".
    File projectDir = dir == toDir ? new File(toDir, FileUtil.getNameWithoutExtension(folderOrZipToCopy)) : dir;
    // For /tmp/t/proj the contents move to /tmp/t/proj-real and /tmp/t/proj becomes a symlink, so
    // the returned path now goes through the link.
    if (myCreateSymLinkedProject) {
      File realDir = getRealFolder(projectDir);
      FileUtil.moveDirWithContent(projectDir, realDir);
      createSymlink(realDir, projectDir.getName());
    }

    return projectDir;
  }

  @NotNull
  private static File getRealFolder(@NotNull File projectDir) {
    // The suffix is appended to the whole path, giving a sibling: "/a/proj" becomes
    // "/a/proj-real".
    return new File(projectDir.getPath() + REAL_PROJECT_DIR_SUFFIX);
  }

  @NotNull
  public static File createSymlink(@NotNull File target) {
    // The symlink is placed beside the target as, for example, "lib-symlink" for "lib".
    return createSymlink(target, target.getName() + "-symlink");
  }

  @NotNull
  private static File createSymlink(@NotNull File target, @NotNull String name) {
    return createSymlink(target, new File(target.getParentFile(), name));
  }

  @NotNull
  public static File createSymlink(@NotNull File target, @NotNull File symlink) {
    // The symlink path must be free beforehand.
    Assertions.assertThat(symlink).doesNotExist();
    try {
      Path symlinkPath = symlink.toPath().toAbsolutePath();
      Path targetPath = target.toPath().toAbsolutePath();
      // The link stores a relative target, so a link /t/a/link to /t/b/x points to "../b/x" and
      // still works if the whole tree moves.
      Path relativeTargetPath = symlinkPath.getParent().relativize(targetPath);

      IoTestUtil.createSymLink(relativeTargetPath.toString(), symlinkPath.toString());
    }
    catch (Exception e) {
      throw new RuntimeException("Unable to create symlink", e);
    }
    // File.exists follows the link, so this also checks that the target is reachable through it.
    Assertions.assertThat(symlink).exists();

    return symlink;
  }

  @NotNull
  private static final Pattern IDEA_DIR_NAME_PATTERN = Pattern.compile("^" + Pattern.quote(".idea") + "$");
}
