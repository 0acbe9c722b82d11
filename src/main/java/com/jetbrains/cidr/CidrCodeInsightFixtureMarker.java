/*
 * Lets a code-insight fixture be set up and torn down through one shared type.
 */
package com.jetbrains.cidr;

public interface CidrCodeInsightFixtureMarker {
  void setUp() throws Exception;

  void tearDown() throws Exception;
}
