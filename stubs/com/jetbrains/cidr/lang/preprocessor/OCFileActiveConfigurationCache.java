// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;

/** The resolve configuration that the user chose for a file, kept on the file's project. */
public final class OCFileActiveConfigurationCache {
  private static final Key<java.util.Map<VirtualFile, OCResolveConfiguration>> SELECTED = Key.create("SELECTED_CONFIGURATIONS");

  public static synchronized void setUserSelectedConfiguration(PsiFile file, OCResolveConfiguration configuration) {
    var selected = file.getProject().getUserData(SELECTED);
    if (selected == null) file.getProject().putUserData(SELECTED, selected = new java.util.HashMap<>());
    if (configuration == null) selected.remove(file.getVirtualFile());
    else selected.put(file.getVirtualFile(), configuration);
  }

  public static synchronized OCResolveConfiguration getUserSelectedConfiguration(PsiFile file) {
    var selected = file.getProject().getUserData(SELECTED);
    return selected == null ? null : selected.get(file.getVirtualFile());
  }
}
