// Stand-in for the host IDE's class; holds only the members this project calls.
// It schedules no background updates of the test list. A test's location is resolved the first time it is asked
// for after the test info version goes up, and taken from the cache after that; raising the version is the stand-in's
// only change to the test list.
package com.jetbrains.cidr.execution.testing;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class CidrTestListUpdater {
  private final Map<String, Object> myLocations = new HashMap<>();
  private long myModificationCount;
  private long myLocationResolveCount;

  /** The stand-in schedules no background updates of the test list, so there is nothing to stop. */
  public static void setSchedulingDisabledInTests(Boolean disabled) {
  }

  /** The location of the test with the URL, as the resolver finds it. */
  @SuppressWarnings("unchecked")
  public synchronized <T> T findLocation(String testUrl, Function<String, T> resolver) {
    return (T)myLocations.computeIfAbsent(testUrl, url -> {
      myLocationResolveCount++;
      return resolver.apply(url);
    });
  }

  public synchronized void incTestInfoVersion() {
    myLocations.clear();
    myModificationCount++;
  }

  public synchronized long getModificationCount() {
    return myModificationCount;
  }

  public synchronized long getLocationResolveCount() {
    return myLocationResolveCount;
  }
}
