package com.jetbrains.cidr.execution;

import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationEditor;

import org.jetbrains.annotations.NotNull;

/**
 * The run configurations a product makes from a context, for tests of them: the factory of their type, the producer
 * class, the product's targets by name, and the editor of a configuration.
 */
public interface CidrContextConfigurationProducerFixture<TARGET extends CidrBuildTarget<?>, PRODUCER extends RunConfigurationProducer<?>> {
  /**
   * The factory of the configurations the producer is expected to make from a context.
   */
  @NotNull
  ConfigurationFactory getContextConfigurationTypeFactory();

  @NotNull
  Class<? extends PRODUCER> getContextConfigurationProducerClass();

  /**
   * Must answer a target for every name the tests use; null is not allowed.
   */
  @NotNull
  TARGET getTestTargetByName(@NotNull Project project, @NotNull String targetName);

  /**
   * An editor for checking how the produced configurations show and apply.
   */
  @NotNull
  CidrTestRunConfigurationEditor<?> createEditor(@NotNull Project project);

  /** Whether the producer also chooses the build configuration of the configurations it sets up. */
  boolean shouldSetupConfiguration();
}
