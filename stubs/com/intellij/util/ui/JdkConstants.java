// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util.ui;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class JdkConstants {
  /** An int that holds java.util.regex.Pattern flags. */
  @Retention(RetentionPolicy.CLASS)
  public @interface PatternFlags {
  }
}
