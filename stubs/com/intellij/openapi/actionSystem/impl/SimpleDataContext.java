// Stand-in for the host IDE's class; holds only the members this project calls.
// A data context of the data given to its builder.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;

import java.util.HashMap;
import java.util.Map;

public final class SimpleDataContext {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private final Map<String, Object> myData = new HashMap<>();

    public <T> Builder add(DataKey<T> key, T value) {
      myData.put(key.getName(), value);
      return this;
    }

    public DataContext build() {
      Map<String, Object> data = Map.copyOf(myData);
      return data::get;
    }
  }
}
