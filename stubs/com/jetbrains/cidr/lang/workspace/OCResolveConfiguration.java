// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class OCResolveConfiguration {
  private final String myUniqueId;
  private final String myDisplayName;
  protected final OCCompilerSettings.ModifiableModel myDefaultSettings = new OCCompilerSettings.ModifiableModel(null);
  protected final Map<CLanguageKind, OCCompilerSettings.ModifiableModel> myLanguageSettings = new EnumMap<>(CLanguageKind.class);
  protected final Map<VirtualFile, OCLanguageKind> mySources = new LinkedHashMap<>();
  protected final Map<VirtualFile, OCCompilerSettings.ModifiableModel> mySourceSettings = new LinkedHashMap<>();

  OCResolveConfiguration(String uniqueId, String displayName, OCVariant variant) {
    myUniqueId = uniqueId;
    myDisplayName = displayName;
    for (CLanguageKind kind : CLanguageKind.values()) myLanguageSettings.put(kind, new OCCompilerSettings.ModifiableModel(myDefaultSettings));
  }

  public String getUniqueId() {
    return myUniqueId;
  }

  public String getDisplayName() {
    return myDisplayName;
  }

  /** The source files with their language kinds. */
  public Map<VirtualFile, OCLanguageKind> getSources() {
    return Collections.unmodifiableMap(mySources);
  }

  /** The settings a file is compiled with: its own where it is a source, else those of the language kind. */
  public OCCompilerSettings getCompilerSettings(OCLanguageKind kind, VirtualFile file) {
    OCCompilerSettings settings = file == null ? null : mySourceSettings.get(file);
    return settings != null ? settings : myLanguageSettings.get((CLanguageKind)kind);
  }

  @Override
  public String toString() {
    return myUniqueId;
  }

  public static class ModifiableModel extends OCResolveConfiguration {
    ModifiableModel(String uniqueId, String displayName, OCVariant variant) {
      super(uniqueId, displayName, variant);
    }

    public OCCompilerSettings.ModifiableModel getDefaultCompilerSettings() {
      return myDefaultSettings;
    }

    public OCCompilerSettings.ModifiableModel getLanguageCompilerSettings(CLanguageKind kind) {
      return myLanguageSettings.get(kind);
    }

    public OCCompilerSettings.ModifiableModel getSourceCompilerSettings(VirtualFile file) {
      return mySourceSettings.get(file);
    }

    public void addSource(VirtualFile file, OCLanguageKind kind) {
      mySources.put(file, kind);
      mySourceSettings.put(file, new OCCompilerSettings.ModifiableModel(myLanguageSettings.get((CLanguageKind)kind)));
    }

    public void removeSource(VirtualFile file) {
      mySources.remove(file);
      mySourceSettings.remove(file);
    }
  }
}
