// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.workspace.headerRoots;

public class HeadersSearchPath {
  public enum Kind { USER, SYSTEM, BUILTIN, FRAMEWORK, USER_FRAMEWORK }

  private final String myPath;
  private final boolean myRecursive;
  private final Kind myKind;
  private final boolean myInsideProjectTree;

  public HeadersSearchPath(String path, boolean recursive, Kind kind, boolean insideProjectTree) {
    myPath = path;
    myRecursive = recursive;
    myKind = kind;
    myInsideProjectTree = insideProjectTree;
  }

  public String getPath() {
    return myPath;
  }

  public Kind getKind() {
    return myKind;
  }

  @Override
  public String toString() {
    return myKind + (myRecursive ? " recursive " : " ") + myPath + (myInsideProjectTree ? " (inside project tree)" : "");
  }
}
