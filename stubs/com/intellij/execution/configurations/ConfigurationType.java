// Stand-in for the host IDE's class; holds only the members this project calls.
// A kind of run configuration: it makes the new configurations of its kind.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

@FunctionalInterface
public interface ConfigurationType {
  RunConfiguration createConfiguration(Project project);
}
