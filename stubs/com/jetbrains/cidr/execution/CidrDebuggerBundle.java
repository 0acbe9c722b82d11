// Stand-in for the host IDE's class; holds only the members this project calls.
// The debugger's messages; the stand-in holds those this project asks for.
package com.jetbrains.cidr.execution;

import java.text.MessageFormat;
import java.util.Map;
import java.util.MissingResourceException;

public final class CidrDebuggerBundle {
  private static final Map<String, String> MESSAGES = Map.of(
    "debug.breakpoint.line.unresolved.hint", "No code is loaded for this line yet; the breakpoint is set once it is",
    "debug.function.return.value", "Return value",
    "debug.registers.value", "Registers");

  public static String message(String key, Object... params) {
    String pattern = MESSAGES.get(key);
    if (pattern == null) throw new MissingResourceException("No message " + key, CidrDebuggerBundle.class.getName(), key);
    return MessageFormat.format(pattern, params);
  }
}
