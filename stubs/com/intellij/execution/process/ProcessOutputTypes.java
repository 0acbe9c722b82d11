// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public final class ProcessOutputTypes {
  public static final Key<Object> STDOUT = Key.create("stdout");
  public static final Key<Object> STDERR = Key.create("stderr");
  public static final Key<Object> SYSTEM = Key.create("system");
}
