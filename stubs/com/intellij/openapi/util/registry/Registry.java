// Stand-in for the host IDE's class; holds only the members this project calls.
// No plugin declares keys to the stand-in: a key exists once it has been asked for.
package com.intellij.openapi.util.registry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Registry {
  private static final Map<String, RegistryValue> ourValues = new ConcurrentHashMap<>();

  public static RegistryValue get(String key) {
    return ourValues.computeIfAbsent(key, RegistryValue::new);
  }

  public static List<RegistryValue> getAll() {
    return List.copyOf(ourValues.values());
  }
}
