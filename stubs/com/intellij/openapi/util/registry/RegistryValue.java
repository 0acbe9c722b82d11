// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.util.registry;

public final class RegistryValue {
  private final String myKey;
  private volatile boolean myValue;

  RegistryValue(String key) {
    myKey = key;
  }

  public String getKey() {
    return myKey;
  }

  public boolean asBoolean() {
    return myValue;
  }

  public void setValue(boolean value) {
    myValue = value;
  }
}
