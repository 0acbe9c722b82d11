// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.workspace.compiler;

import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.preprocessor.OCFileActiveConfigurationCache;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceImpl;

public final class OCCompilerFeaturesHelper {
  /**
   * The feature's value for the file: one set for the project's tests first, else the file's compiler settings in the
   * configuration (given, else chosen for the file, else the first one that holds the file); null if none says.
   */
  public static <T> T getFeatureForFile(PsiFile file, OCResolveConfiguration configuration, OCCompilerFeatures.Type<T> feature) {
    Object enabled = OCCompilerFeatures.getEnabledFeatures(file.getProject()).get(feature);
    if (enabled != null) return (T)enabled;
    if (configuration == null) configuration = OCFileActiveConfigurationCache.getUserSelectedConfiguration(file);
    if (configuration == null) {
      configuration = file.getProject().getService(OCWorkspaceImpl.class).getConfigurations().stream()
        .filter(c -> c.getSources().containsKey(file.getVirtualFile())).findFirst().orElse(null);
    }
    if (configuration == null || !(file instanceof OCFile ocFile)) return null;
    OCCompilerSettings settings = configuration.getCompilerSettings(ocFile.getKind(), file.getVirtualFile());
    return settings.getCompilerFeatures() == null ? null : (T)settings.getCompilerFeatures().get(feature);
  }
}
