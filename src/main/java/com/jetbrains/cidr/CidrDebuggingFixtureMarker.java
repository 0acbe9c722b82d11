package com.jetbrains.cidr;

public interface CidrDebuggingFixtureMarker {
  void setUp() throws Exception;

  void tearDown() throws Exception;
}
