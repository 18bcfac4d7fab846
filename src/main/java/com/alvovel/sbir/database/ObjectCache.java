/*
 * Keeps one in-memory instance per class and primary key, so Persister can return objects it
 * already loaded or saved without querying again. Instances sit in per-class maps created on first
 * use; the public methods synchronize on the cache, and keys come from EntityMapper.getPrimaryKey.
 */
package com.alvovel.sbir.database;

import java.util.HashMap;
import java.util.Map;

public final class ObjectCache {
  private Map<Class, Map<Long, Object>> instances = new HashMap<Class, Map<Long, Object>>();

  private Map<Long, Object> getInstances(Class clazz) {
    Map<Long, Object> map = instances.get(clazz);
    if (map == null) {
      map = new HashMap<Long, Object>();
      instances.put(clazz, map);
    }
    return map;
  }

  public final synchronized <T> T get(Class<T> clazz, Long primaryKey) {
    return (T) getInstances(clazz).get(primaryKey);
  }

  public final synchronized void put(Object object) {
    com.google.common.base.Preconditions.checkState(EntityMapper.isPersisted(object),
        "non-persisted objects cannot be stored in ObjectCache");
    getInstances(object.getClass()).put(EntityMapper.getPrimaryKey(object), object);
  }

  public final synchronized void remove(Object object) {
    getInstances(object.getClass()).remove(EntityMapper.getPrimaryKey(object));
  }
}
