package com.ixsadex.apollojj.pipeline;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.camel.NoSuchBeanException;
import org.apache.camel.spi.Registry;

/**
 * Camel bean registry backed by a ConcurrentHashMap, so beans can be bound (put) and looked up
 * from any thread while routes run. Each pipeline's Camel context gets its own instance.
 */
public class ConcurrentRegistry extends ConcurrentHashMap<String, Object> implements Registry {

  private static final long serialVersionUID = 1L;

  public ConcurrentRegistry() {
    super();
  }

  @Override
  public Object lookupByName(String name) {
    // ConcurrentHashMap rejects null keys, and a null name simply finds nothing.
    if (name == null) {
      return null;
    }
    return get(name);
  }

  /**
   * Returns null when nothing is bound under the name, and throws NoSuchBeanException when the
   * bound bean is not of the requested type, as Camel's own registries do.
   */
  @Override
  public <T> T lookupByNameAndType(String name, Class<T> type) {
    Object answer = lookupByName(name);
    if (answer == null) {
      return null;
    }
    try {
      return type.cast(answer);
    } catch (ClassCastException e) {
      String msg = "Found bean: " + name + " in ConcurrentRegistry of type: "
          + answer.getClass().getName() + " expected type was: " + type;
      throw new NoSuchBeanException(name, msg, e);
    }
  }

  @Override
  public <T> Map<String, T> findByTypeWithName(Class<T> type) {
    Map<String, T> result = new HashMap<>();
    for (Map.Entry<String, Object> entry : entrySet()) {
      if (type.isInstance(entry.getValue())) {
        result.put(entry.getKey(), type.cast(entry.getValue()));
      }
    }
    return result;
  }

  @Override
  public <T> Set<T> findByType(Class<T> type) {
    Set<T> result = new HashSet<>();
    for (Object value : values()) {
      if (type.isInstance(value)) {
        result.add(type.cast(value));
      }
    }
    return result;
  }

  @Override
  public Object lookup(String name) {
    return lookupByName(name);
  }

  @Override
  public <T> T lookup(String name, Class<T> type) {
    return lookupByNameAndType(name, type);
  }

  @Override
  public <T> Map<String, T> lookupByType(Class<T> type) {
    return findByTypeWithName(type);
  }
}
