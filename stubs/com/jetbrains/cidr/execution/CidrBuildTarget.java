// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution;

/** A target a product builds, in build configurations of type BC. */
public interface CidrBuildTarget<BC extends CidrBuildConfiguration> {
  String getName();
}
