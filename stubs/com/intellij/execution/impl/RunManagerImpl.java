// Stand-in for the host IDE's class; holds only the members this project calls.
// It keeps the project's configurations, one template per factory and the selected configuration, in memory.
package com.intellij.execution.impl;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RunManagerImpl extends RunManager {
  private final Project myProject;
  private final Map<ConfigurationFactory, RunnerAndConfigurationSettings> myTemplates = new HashMap<>();
  private final List<RunnerAndConfigurationSettings> myConfigurations = new ArrayList<>();
  private RunnerAndConfigurationSettings mySelectedConfiguration;

  public RunManagerImpl(Project project) {
    myProject = project;
  }

  public static RunManagerImpl getInstanceImpl(Project project) {
    return (RunManagerImpl)getInstance(project);
  }

  @Override
  public synchronized RunnerAndConfigurationSettings createConfiguration(String name, ConfigurationFactory factory) {
    return new RunnerAndConfigurationSettings(factory.createConfiguration(name, getConfigurationTemplate(factory).getConfiguration()));
  }

  @Override
  public synchronized RunnerAndConfigurationSettings getConfigurationTemplate(ConfigurationFactory factory) {
    return myTemplates.computeIfAbsent(factory, f -> new RunnerAndConfigurationSettings(f.createTemplateConfiguration(myProject)));
  }

  /**
   * Adding the same settings twice keeps two entries here, and one remove drops only one, where
   * the IDE keeps one configuration per unique ID.
   */
  public synchronized void addConfiguration(RunnerAndConfigurationSettings settings) {
    myConfigurations.add(settings);
  }

  @Override
  public synchronized void removeConfiguration(RunnerAndConfigurationSettings settings) {
    myConfigurations.remove(settings);
  }

  public synchronized void setSelectedConfiguration(RunnerAndConfigurationSettings settings) {
    mySelectedConfiguration = settings;
  }

  /** The selected configuration while the manager has it, else none. */
  public synchronized RunnerAndConfigurationSettings getSelectedConfiguration() {
    return myConfigurations.contains(mySelectedConfiguration) ? mySelectedConfiguration : null;
  }
}
