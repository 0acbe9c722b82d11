// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.util;

public final class Version {
  public final int major;
  public final int minor;
  public final int bugfix;

  public Version(int major, int minor, int bugfix) {
    this.major = major;
    this.minor = minor;
    this.bugfix = bugfix;
  }

  public boolean isOrGreaterThan(int major) {
    return this.major >= major;
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + bugfix;
  }
}
