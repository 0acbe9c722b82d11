/*
 * Loads the "projects/markup" test data folder into a CidrDebugProjectMarkup, whose fields are
 * filled from markers in the source files. A field with no marker in the files stays unset.
 */
package com.jetbrains.cidr;

import com.intellij.openapi.vfs.LocalFileSystem;
import org.junit.Test;

import java.io.File;

import static org.assertj.core.api.Assertions.assertThat;

public class CidrDebugProjectMarkupTest {
  @Test
  public void fillsFieldsFromMarkers() {
    File root = new CidrTestDataFixture(CidrPathManager.getCidrSourcesRoot()).getTestDataFile("projects/markup");
    CidrDebugProjectMarkup markup = new CidrDebugProjectMarkup(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(root));
    assertThat(markup.FILE_MAIN.getName()).isEqualTo("Main.cpp");
    assertThat(markup.FILE_FOO.getName()).isEqualTo("Foo.cpp");
    assertThat(markup.LINE_MAIN_BEGINNING).isEqualTo(4);
    assertThat(markup.LINE_MAIN_FUNC_CALL).isEqualTo(5);
    assertThat(markup.LINE_FUNC_BEGINNING).isEqualTo(2);
    // No marker names an STL file or a signal line, so FILE_STL stays null and LINE_SIGNAL stays
    // zero.
    assertThat(markup.FILE_STL).isNull();
    assertThat(markup.LINE_SIGNAL).isZero();
  }
}
