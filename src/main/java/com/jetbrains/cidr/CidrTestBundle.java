package com.jetbrains.cidr;

import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

/** Texts the tests expect, which the test programs hold too: messages/CidrTestBundle.properties. */
public final class CidrTestBundle {
  /**
   * Loaded once, when the class is first used.
   */
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages.CidrTestBundle");

  private CidrTestBundle() {
  }

  @NotNull
  public static String message(@NotNull String key) {
    // Throws MissingResourceException for an unknown key rather than answering null.
    return BUNDLE.getString(key);
  }
}
