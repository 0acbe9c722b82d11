// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Predicate;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class ContainerUtil {
  public static <T, V> List<V> map(Collection<? extends T> collection, Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>(collection.size());
    for (T each : collection) result.add(mapping.apply(each));
    return result;
  }

  public static <T, V> List<V> map(T[] array, Function<? super T, ? extends V> mapping) {
    return map(Arrays.asList(array), mapping);
  }

  public static <T extends Comparable<? super T>> List<T> sorted(Collection<? extends T> collection) {
    List<T> result = new ArrayList<>(collection);
    Collections.sort(result);
    return result;
  }

  public static <T> List<T> findAll(Collection<?> collection, Class<T> instanceOf) {
    List<T> result = new ArrayList<>();
    for (Object each : collection) {
      if (instanceOf.isInstance(each)) result.add(instanceOf.cast(each));
    }
    return result;
  }

  /** The only item, or null when there is none or more than one. */
  public static <T> T getOnlyItem(Collection<? extends T> collection) {
    return collection.size() == 1 ? collection.iterator().next() : null;
  }

  public static <T> List<T> createMaybeSingletonList(T element) {
    return element == null ? List.of() : List.of(element);
  }

  public static <T> T find(Iterable<? extends T> iterable, Predicate<? super T> condition) {
    for (T each : iterable) {
      if (condition.test(each)) return each;
    }
    return null;
  }

  public static <T> T findInstance(Iterable<?> iterable, Class<T> aClass) {
    for (Object each : iterable) {
      if (aClass.isInstance(each)) return aClass.cast(each);
    }
    return null;
  }

  public static <T> List<T> filter(Collection<? extends T> collection, Predicate<? super T> condition) {
    List<T> result = new ArrayList<>();
    for (T each : collection) {
      if (condition.test(each)) result.add(each);
    }
    return result;
  }

  public static <T> List<T> filter(T[] array, Predicate<? super T> condition) {
    return filter(Arrays.asList(array), condition);
  }

  public static <T> List<T> skipNulls(Collection<? extends T> collection) {
    return filter(collection, Objects::nonNull);
  }

  /** The values that the mapping gives other than null, once each, in the order met. */
  public static <T, V> Set<V> map2SetNotNull(Collection<? extends T> collection, Function<? super T, ? extends V> mapping) {
    Set<V> result = new LinkedHashSet<>();
    for (T each : collection) {
      V value = mapping.apply(each);
      if (value != null) result.add(value);
    }
    return result;
  }

  public static <T> List<T> notNullize(List<T> list) {
    return list == null ? List.of() : list;
  }

  /**
   * Returns a new mutable copy that later changes to either list do not reach; IntelliJ's version
   * returns a read-only view over both lists.
   */
  public static <T> List<T> concat(List<? extends T> list1, List<? extends T> list2) {
    List<T> result = new ArrayList<>(list1);
    result.addAll(list2);
    return result;
  }

  public static <T> List<T> flatten(Collection<? extends Collection<? extends T>> collections) {
    List<T> result = new ArrayList<>();
    for (Collection<? extends T> each : collections) result.addAll(each);
    return result;
  }

  /**
   * A reversed copy here; IntelliJ's version gives a read-only view that reads the list back to
   * front.
   */
  public static <T> List<T> reverse(List<T> list) {
    List<T> result = new ArrayList<>(list);
    Collections.reverse(result);
    return result;
  }

  /** The elements that are not null. */
  @SafeVarargs
  public static <T> List<T> packNullables(T... elements) {
    return Arrays.stream(elements).filter(Objects::nonNull).toList();
  }

  public static <T, U extends T> U findInstance(T[] array, Class<U> aClass) {
    for (T each : array) {
      if (aClass.isInstance(each)) return aClass.cast(each);
    }
    return null;
  }

  public static boolean isEmpty(Map<?, ?> map) {
    return map == null || map.isEmpty();
  }

  public static <T> T find(T[] array, Predicate<? super T> condition) {
    return find(Arrays.asList(array), condition);
  }

  public static <T, V> List<V> mapNotNull(T[] array, Function<? super T, ? extends V> mapping) {
    return filter(map(array, mapping), Objects::nonNull);
  }

  public static <T, V> List<V> mapNotNull(Collection<? extends T> collection, Function<? super T, ? extends V> mapping) {
    return filter(map(collection, mapping), Objects::nonNull);
  }

  /** The first item; null for an empty or null list. */
  public static <T> T getFirstItem(List<? extends T> items) {
    return items == null || items.isEmpty() ? null : items.get(0);
  }

  /** The elements, then the list. */
  @SafeVarargs
  public static <T> List<T> prepend(List<? extends T> list, T... elements) {
    // Being built on concat, this gives a copy too, not a view as in IntelliJ.
    return concat(Arrays.asList(elements), list);
  }
}
