// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.execution;

/** A build configuration of a product's targets, such as Debug or Release. */
public interface CidrBuildConfiguration {
}
