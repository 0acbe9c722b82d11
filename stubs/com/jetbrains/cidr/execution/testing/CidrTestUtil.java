// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in builds no symbol tables, so no symbol is found.
package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;

import java.util.List;

public final class CidrTestUtil {
  public static <T extends OCSymbol> T findSymbol(String name, Class<T> clazz, Project project) {
    List<T> symbols = findSymbols(name, clazz, project);
    return symbols.isEmpty() ? null : symbols.getFirst();
  }

  public static <T extends OCSymbol> List<T> findSymbols(String name, Class<T> clazz, Project project) {
    return List.of();
  }

  public static List<OCClassSymbol> findClassSymbols(String name, String category, Project project) {
    return List.of();
  }
}
