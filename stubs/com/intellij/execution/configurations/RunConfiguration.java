// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.execution.configurations;

public interface RunConfiguration {
  String getName();

  void setName(String name);
}
