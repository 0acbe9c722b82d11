/*
 * Checks the helper that asserts navigation caching: it takes the updater and a navigation action.
 * The same URL resolved twice passes, while a URL that changes on each call resolves again and the
 * helper fails with its message.
 */
package com.jetbrains.cidr.execution.testing;

import junit.framework.AssertionFailedError;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

public class CidrBaseTestRunningTestCaseTest {
  private final CidrTestListUpdater myUpdater = new CidrTestListUpdater();

  @Test
  public void repeatedNavigationHitsTheCache() {
    CidrBaseTestRunningTestCase.assertNavigationCacheBehavior(
      myUpdater, () -> assertThat(myUpdater.<String>findLocation("test://Suite/test", url -> url + "#location")).endsWith("#location"));
  }

  @Test
  public void navigationThatResolvesAgainFails() {
    AtomicInteger navigations = new AtomicInteger();
    // The counter makes each call's URL new, test1 then test2, so the second call cannot hit the
    // cache.
    assertThatThrownBy(() -> CidrBaseTestRunningTestCase.assertNavigationCacheBehavior(
      myUpdater, () -> myUpdater.findLocation("test://Suite/test" + navigations.incrementAndGet(), url -> url)))
      .isInstanceOf(AssertionFailedError.class)
      .hasMessageStartingWith("Second navigation should hit the location cache");
  }
}
