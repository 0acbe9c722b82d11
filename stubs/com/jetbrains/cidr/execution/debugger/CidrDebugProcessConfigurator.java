// Stand-in for the host IDE's class; holds only the members this project calls.
// Sets up a debug process: before its target is loaded, once it is, and once its session exists.
package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.extensions.ExtensionPointName;

public interface CidrDebugProcessConfigurator {
  ExtensionPointName<CidrDebugProcessConfigurator> EP_NAME = new ExtensionPointName<>("cidr.debugger.debugProcessConfigurator");

  default void configureBeforeTargetLoaded(CidrDebugProcess process) {
  }

  default void configure(CidrDebugProcess process) {
  }

  default void configureAfterSessionCreated(CidrDebugProcess process) {
  }
}
