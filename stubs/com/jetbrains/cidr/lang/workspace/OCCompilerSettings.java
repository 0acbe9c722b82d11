// Stand-in for the host IDE's class; holds only the members this project calls.
// Settings come in levels (a file's, a language's, a configuration's default); a value that a level
// does not set is the enclosing level's.
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;

import java.io.File;
import java.util.List;
import java.util.Map;

public class OCCompilerSettings {
  private final OCCompilerSettings myParent;
  protected OCCompilerKind myCompilerKind;
  protected List<HeadersSearchPath> myHeadersSearchPaths;
  protected List<String> myPreprocessorDefines;
  protected Map<OCCompilerFeatures.Type<?>, Object> myCompilerFeatures;
  protected CidrCompilerSwitches myCompilerSwitches;
  protected List<VirtualFile> myImplicitIncludes;

  OCCompilerSettings(OCCompilerSettings parent) {
    myParent = parent;
  }

  public OCCompilerKind getCompilerKind() {
    return myCompilerKind != null || myParent == null ? myCompilerKind : myParent.getCompilerKind();
  }

  public List<HeadersSearchPath> getHeadersSearchPaths() {
    return myHeadersSearchPaths != null || myParent == null ? myHeadersSearchPaths : myParent.getHeadersSearchPaths();
  }

  public List<String> getPreprocessorDefines() {
    return myPreprocessorDefines != null || myParent == null ? myPreprocessorDefines : myParent.getPreprocessorDefines();
  }

  public Map<OCCompilerFeatures.Type<?>, Object> getCompilerFeatures() {
    return myCompilerFeatures != null || myParent == null ? myCompilerFeatures : myParent.getCompilerFeatures();
  }

  public CidrCompilerSwitches getCompilerSwitches() {
    return myCompilerSwitches != null || myParent == null ? myCompilerSwitches : myParent.getCompilerSwitches();
  }

  public List<VirtualFile> getImplicitIncludes() {
    return myImplicitIncludes != null || myParent == null ? myImplicitIncludes : myParent.getImplicitIncludes();
  }

  public static class ModifiableModel extends OCCompilerSettings {
    ModifiableModel(OCCompilerSettings parent) {
      super(parent);
    }

    /**
     * This stub ignores the executable and working directory and keeps only the kind, unlike the
     * IDE's class, which keeps the compiler's executable and working directory too.
     */
    public void setCompiler(OCCompilerKind kind, File executable, File workingDirectory) {
      myCompilerKind = kind;
    }

    public void setHeadersSearchPaths(List<HeadersSearchPath> paths) {
      myHeadersSearchPaths = paths;
    }

    public void setPreprocessorDefines(List<String> defines) {
      myPreprocessorDefines = defines;
    }

    public void setCompilerFeatures(Map<OCCompilerFeatures.Type<?>, Object> features) {
      myCompilerFeatures = features;
    }

    public void setCompilerSwitches(CidrCompilerSwitches switches) {
      myCompilerSwitches = switches;
    }

    public void setImplicitIncludes(List<VirtualFile> includes) {
      myImplicitIncludes = includes;
    }
  }
}
