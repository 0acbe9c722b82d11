// Placeholder, not a stand-in: the type that src/main/java/com/jetbrains/cidr/execution/debugger/CidrDebuggingFixture.java
// declares, so that the test bases bound by it compile while that file is still on the pom's exclude list. Once the
// file is taken off the list, the build copies it over this one; delete this file then.
package com.jetbrains.cidr.execution.debugger;

import com.jetbrains.cidr.CidrDebuggingFixtureMarker;
import com.jetbrains.cidr.execution.CidrExecutionFixture;

public abstract class CidrDebuggingFixture<EXECUTION_FIXTURE extends CidrExecutionFixture<?>> implements CidrDebuggingFixtureMarker {
}
