/*
 * Tests source-scope assertions and scope checks on the scopes project. Files are named by paths
 * relative to the project directory, and psi turns such a path into the PSI file that PsiManager
 * finds for it.
 */
package com.jetbrains.cidr.lang.search;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.jetbrains.cidr.CidrTestProjectDescription;

import static org.junit.Assert.assertThrows;

public class OCSearchScopeTestCaseTest extends OCSearchScopeTestCase {
  public OCSearchScopeTestCaseTest() {
    // The project file sits one level below projects/scopes, so paths beginning with ../ reach
    // files beside the project directory, such as ../lib and ../outside.cpp.
    super(new CidrTestProjectDescription("projects/scopes/project/project.yaml", "projects/scopes", true));
  }

  private VirtualFile file(String path) {
    // findFileByRelativePath follows .. segments and gives null when no file exists at the path.
    return myProjectFixture.getProjectDir().findFileByRelativePath(path);
  }

  private PsiElement psi(String path) {
    return PsiManager.getInstance(getProject()).findFile(file(path));
  }

  public void testSourceScope() {
    assertInSourceScope(file("main.cpp"));
    assertInSourceScope(true, file("gen/gen.cpp"));
    // main.cpp passes the one-argument check but must fail when true is passed, unlike
    // gen/gen.cpp, so the flag tells these two files apart.
    assertThrows(AssertionError.class, () -> assertInSourceScope(true, file("main.cpp")));
    assertInExplicitSourceScope(file("main.cpp"), file("../lib/libsrc.cpp"));
    assertNotInSourceScope(file("notes.cpp"));
  }

  public void testScopes() {
    doTestScopes(getProject(), psi("notes.cpp"), psi("main.cpp"), psi("gen/gen.cpp"), psi("../lib/libsrc.cpp"), psi("../lib/lib.h"),
                 psi("sys/sys.h"), psi("sys/syssrc.cpp"), psi("../outside.cpp"));
  }
}
