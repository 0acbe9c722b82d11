// Stand-in for the host IDE's class; holds only the members this project calls.
// A run configuration as the run manager keeps it; its name is the configuration's.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;

public final class RunnerAndConfigurationSettings {
  private final RunConfiguration myConfiguration;

  public RunnerAndConfigurationSettings(RunConfiguration configuration) {
    myConfiguration = configuration;
  }

  public RunConfiguration getConfiguration() {
    return myConfiguration;
  }

  public void setName(String name) {
    myConfiguration.setName(name);
  }
}
