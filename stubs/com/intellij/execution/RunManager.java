// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.impl.RunManagerImpl;
import com.intellij.openapi.project.Project;

public abstract class RunManager {
  public static RunManager getInstance(Project project) {
    return project.getService(RunManagerImpl.class);
  }

  /** A new configuration of the factory, made from its template; the manager has it once it is added. */
  public abstract RunnerAndConfigurationSettings createConfiguration(String name, ConfigurationFactory factory);

  public abstract void removeConfiguration(RunnerAndConfigurationSettings settings);

  /** The project's template of the factory, made on first use. */
  public abstract RunnerAndConfigurationSettings getConfigurationTemplate(ConfigurationFactory factory);
}
