/*
 * Checks the test-data fixture: copying a test-data folder into a temp directory, unpacking a zip
 * whose top folder becomes the project while its .idea folder is dropped, copying into a real
 * folder that a symbolic link points at, and changing a file's text through the VFS and from
 * outside it. Every test makes its temp directories through the shared fixture, and tearDown
 * releases them after each test.
 */
package com.jetbrains.cidr;

import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

public class CidrTestDataFixtureTest {
  /**
   * Rooted at the sources root, so the relative paths given to getTestDataFile resolve from there;
   * JUnit makes a new instance, and so a new fixture, for each test method.
   */
  private final CidrTestDataFixture myFixture = new CidrTestDataFixture(CidrPathManager.getCidrSourcesRoot());

  @After
  public void tearDown() {
    // Releases what the fixture created during the test, such as the temp directories made by
    // createTempIODir.
    myFixture.tearDown();
  }

  @Test
  public void copiesTestDataFolder() {
    File toDir = myFixture.createTempIODir();
    File project = myFixture.copyTestData(myFixture.getTestDataFile("projects/markup"), toDir);
    // The copy lands in toDir under the source folder's own name, here markup.
    assertThat(project).isEqualTo(new File(toDir, "markup"));
    assertThat(new File(project, "Main.cpp")).hasSameTextualContentAs(myFixture.getTestDataFile("projects/markup/Main.cpp"));
  }

  @Test
  public void extractsZipAndDropsIdeaFolder() throws Exception {
    File zip = myFixture.createTempIOFile(".zip");
    // The zip's top folder is named after the zip file without .zip, so the expected project path
    // can be computed: a temp file abc.zip gives the top folder abc.
    String top = zip.getName().replace(".zip", "");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      // Both entries sit under the same top folder: one source file that must be kept and one file
      // inside .idea that the copy must drop.
      for (String entry : new String[]{top + "/main.cpp", top + "/.idea/workspace.xml"}) {
        out.putNextEntry(new ZipEntry(entry));
        out.write("int main() {}".getBytes());
      }
    }
    File toDir = myFixture.createTempIODir();
    File project = myFixture.copyTestData(zip, toDir);
    assertThat(project).isEqualTo(new File(toDir, top));
    assertThat(new File(project, "main.cpp")).hasContent("int main() {}");
    // Only the .idea folder is removed; main.cpp from the same archive is kept with its text.
    assertThat(new File(project, ".idea")).doesNotExist();
  }

  @Test
  public void symlinkedProjectPointsAtRealCopy() {
    // With true, the copy goes into a real folder and the returned project is a symbolic link to
    // it; toDir comes from myFixture, so myFixture's tearDown releases it.
    CidrTestDataFixture fixture = new CidrTestDataFixture(CidrPathManager.getCidrSourcesRoot(), true);
    File toDir = myFixture.createTempIODir();
    File project = fixture.copyTestData(fixture.getTestDataFile("projects/markup"), toDir);
    assertThat(Files.isSymbolicLink(project.toPath())).isTrue();
    // The real copy sits beside the link under the folder name plus REAL_PROJECT_DIR_SUFFIX, and
    // Foo.cpp is reachable both there and through the link.
    assertThat(new File(toDir, "markup" + CidrTestDataFixture.REAL_PROJECT_DIR_SUFFIX + "/Foo.cpp")).exists();
    assertThat(new File(project, "Foo.cpp")).exists();
  }

  @Test
  public void editsFileAndFailsWhenTextIsMissing() throws Exception {
    VirtualFile file = myFixture.createFile(myFixture.createTempDir(), "a.cpp", "int a = 1;");
    // Replaces the text 1 with 2; the text expected at the next assertion shows that the static
    // call after it leaves a newline after the edited text.
    myFixture.updateFileText(file, "1", "2");
    CidrTestDataFixture.updateFileText(file, "\n");
    assertThat(VfsUtilCore.loadText(file)).isEqualTo("int a = 2;\n");
    // Search text that is not in the file raises an error whose message names that text followed
    // by not found.
    assertThatThrownBy(() -> myFixture.updateFileText(file, "missing", "x")).hasMessageContaining("missing not found");
    // The modification time is taken before the external write; the check after it expects the new
    // time to be at least 3000 ms later, and the VFS to load the new text.
    long stamp = VfsUtilCore.virtualToIoFile(file).lastModified();
    myFixture.writeFileTextExternally(file, "int b;");
    assertThat(VfsUtilCore.loadText(file)).isEqualTo("int b;");
    assertThat(VfsUtilCore.virtualToIoFile(file).lastModified()).isGreaterThanOrEqualTo(stamp + 3000);
  }
}
