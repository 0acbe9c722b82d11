// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A map from a key to a collection of values; a subclass chooses the kind of collection. */
public class MultiMap<K, V> {
  private final Map<K, Collection<V>> myMap = new LinkedHashMap<>();

  protected Collection<V> createCollection() {
    return new ArrayList<>();
  }

  public void putValue(K key, V value) {
    myMap.computeIfAbsent(key, k -> createCollection()).add(value);
  }

  public Set<Map.Entry<K, Collection<V>>> entrySet() {
    return myMap.entrySet();
  }

  public Collection<V> get(K key) {
    return myMap.getOrDefault(key, createCollection());
  }

  public Set<K> keySet() {
    return myMap.keySet();
  }

  public boolean isEmpty() {
    return myMap.isEmpty();
  }

  /** The number of keys. */
  public int size() {
    return myMap.size();
  }
}
