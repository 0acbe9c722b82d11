/*
 * Runs find-usages checks on the usages project. testCounter and testKeyword must pass, and
 * testWrong must fail with a message starting with Wrong usages for referenced element. testInMain
 * searches within a custom scope.
 */
package com.jetbrains.cidr.lang.search;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.SearchScope;

import static org.junit.Assert.assertThrows;

public class OCFindUsagesTestCaseTest extends OCFindUsagesTestCase {
  public OCFindUsagesTestCaseTest() {
    super("projects/usages/project.yaml");
  }

  public void testCounter() {
    doTestFindUsages();
  }

  public void testKeyword() {
    doTestFindUsagesKeyword();
  }

  public void testWrong() {
    AssertionError e = assertThrows(AssertionError.class, this::doTestFindUsages);
    assertTrue(e.getMessage(), e.getMessage().startsWith("Wrong usages for referenced element"));
  }

  /** The scope leaves out the usage in other.cpp, on the event thread and off it. */
  public void testInMain() {
    doTestFindUsages(new SearchScope() {
      @Override
      public boolean contains(VirtualFile file) {
        // The match is by file name only, so a file named other.cpp in any folder is left out, and
        // every other file is in scope.
        return !file.getName().equals("other.cpp");
      }
    });
  }
}
