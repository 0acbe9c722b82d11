// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang;

import java.util.List;

public enum CLanguageKind implements OCLanguageKind {
  C("c", false, false), CPP("cpp", false, true), OBJ_C("m", true, false), OBJ_CPP("mm", true, true);

  private final String myExtension;
  private final boolean myObjC;
  private final boolean myCpp;

  CLanguageKind(String extension, boolean objC, boolean cpp) {
    myExtension = extension;
    myObjC = objC;
    myCpp = cpp;
  }

  public static List<CLanguageKind> getEntries() {
    return List.of(values());
  }

  @Override
  public String getDefaultSourceExtension() {
    return myExtension;
  }

  @Override
  public boolean isObjC() {
    return myObjC;
  }

  @Override
  public boolean isCpp() {
    return myCpp;
  }

  @Override
  public boolean isCuda() {
    return false;
  }
}
