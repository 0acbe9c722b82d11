// Stand-in for the host IDE's class; holds only the members this project calls.
// The values are those of __cplusplus and __STDC_VERSION__ that the C and C++ standards give.
package com.jetbrains.cidr.lang;

public enum OCLanguageStandard {
  C89(false, null), C99(false, "199901L"), C11(false, "201112L"), C17(false, "201710L"), C23(false, "202311L"),
  CPP98(true, "199711L"), CPP11(true, "201103L"), CPP14(true, "201402L"), CPP17(true, "201703L"), CPP20(true, "202002L"),
  CPP23(true, "202302L");

  private final boolean myCpp;
  private final String myValue;

  OCLanguageStandard(boolean cpp, String value) {
    myCpp = cpp;
    myValue = value;
  }

  public boolean isCpp() {
    return myCpp;
  }

  /** Whether code of this standard may use what the given standard brought: same language, same or later standard. */
  public boolean supports(OCLanguageStandard standard) {
    return myCpp == standard.myCpp && compareTo(standard) >= 0;
  }

  public static OCLanguageStandard latestCpp() {
    return CPP23;
  }

  public static String getCplusplusValueForStandard(OCLanguageStandard standard) {
    return standard.myCpp ? standard.myValue : null;
  }

  public static String getStdCValueForStandard(OCLanguageStandard standard) {
    return standard.myCpp ? null : standard.myValue;
  }
}
