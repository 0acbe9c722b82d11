// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;

public class OCLanguageKindCalculatorBase {
  /** The source kind that the file name's extension gives, or null for an extension of no source kind. */
  public static OCLanguageKind calculateMinimalKindByExtension(Project project, String fileName) {
    String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
    return switch (extension) {
      case "c" -> CLanguageKind.C;
      case "cpp", "cc", "cxx", "c++", "cp", "C", "cu" -> CLanguageKind.CPP;
      case "m" -> CLanguageKind.OBJ_C;
      case "mm", "M" -> CLanguageKind.OBJ_CPP;
      default -> null;
    };
  }
}
