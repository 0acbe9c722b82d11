// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.symbols.cpp.OCMacroSymbol;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The macros a file is parsed with: the "#define" lines of its compiler settings in the configuration; none when empty. */
public class OCInclusionContext {
  private final Map<String, OCMacroSymbol> myDefinitions = new LinkedHashMap<>();

  private OCInclusionContext(List<String> defines) {
    for (String define : defines) {
      String[] parts = define.trim().split("\\s+", 3);
      if (parts.length >= 2 && parts[0].equals("#define")) {
        myDefinitions.put(parts[1], new OCMacroSymbol(parts[1], parts.length > 2 ? parts[2] : null));
      }
    }
  }

  public static OCInclusionContext empty(OCLanguageKind kind, PsiFile file) {
    return new OCInclusionContext(List.of());
  }

  public static OCInclusionContext sourceParsingContext(OCResolveConfiguration configuration, OCLanguageKind kind, OCFile file) {
    List<String> defines = configuration.getCompilerSettings(kind, file.getVirtualFile()).getPreprocessorDefines();
    return new OCInclusionContext(defines == null ? List.of() : defines);
  }

  public OCMacroSymbol getDefinition(String name) {
    return myDefinitions.get(name);
  }
}
