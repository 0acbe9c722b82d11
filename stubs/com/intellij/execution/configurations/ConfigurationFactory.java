// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class ConfigurationFactory {
  /** The configuration that new configurations of this factory in the project start from. */
  public abstract RunConfiguration createTemplateConfiguration(Project project);

  /** A new configuration of the name: a copy of the template. */
  public abstract RunConfiguration createConfiguration(String name, RunConfiguration template);
}
