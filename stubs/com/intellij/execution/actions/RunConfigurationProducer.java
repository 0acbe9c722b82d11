// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in has no extension point that registers producers: a producer class gets one instance, made on first use.
package com.intellij.execution.actions;

import com.intellij.execution.configurations.RunConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class RunConfigurationProducer<T extends RunConfiguration> {
  private static final Map<Class<?>, RunConfigurationProducer<?>> ourInstances = new ConcurrentHashMap<>();

  public static <T extends RunConfigurationProducer<?>> T getInstance(Class<? extends T> aClass) {
    return aClass.cast(ourInstances.computeIfAbsent(aClass, c -> {
      try {
        return (RunConfigurationProducer<?>)c.getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create producer " + c.getName(), e);
      }
    }));
  }
}
