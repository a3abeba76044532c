/*
 * Returns generic values as raw types so callers can assign them to parameterized types without
 * casts, and turns a collection of objects into strings.
 */
package com.ixsadex.apollojj.common.util;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class TypeUtils {
  @SuppressWarnings("unchecked")
  public static Class castable(Class<?> clz) {
    return clz;
  }

  @SuppressWarnings("unchecked")
  public static Set castable(Set<?> clz) {
    return clz;
  }

  @SuppressWarnings("unchecked")
  public static Optional castable(Optional<?> stage) {
    return stage;
  }

  public static Collection<String> toStringCollection(Collection<Object> list) {
    Collection<String> s = new ArrayList<>(list.size());
    for (Object o : list) {
      // Order is kept; a null element throws NullPointerException here.
      s.add(o.toString());
    }
    return s;
  }

}
