package com.jetbrains.cidr;

/**
 * A fixture that a {@link CidrProjectFixture} tells when its project opens and before it closes, in the order the
 * fixtures were added and in the reverse order respectively.
 */
public interface CidrProjectDependentFixtureBase {
  /**
   * Both do nothing by default, so a fixture overrides only the notice it needs.
   */
  default void afterProjectOpened() throws Exception {
  }

  default void beforeProjectClosed() throws Exception {
  }
}
