/*
 * Serves reads of one ZooKeeper directory from memory, using a Curator PathChildrenCache that
 * keeps node data. Alongside it, a map from full node path holds the parsed item, its node version
 * and whether it has children. Once curatorAvailable runs, a listener keeps the map in step with
 * node changes, and buildItemCache copies in the initially loaded nodes. getItem reads only the
 * map, while hasItem, getItemBytes, getItems and listItems consult the PathChildrenCache, so all
 * reads depend on curatorAvailable having run first.
 */
package com.ixsadex.apollojj.component;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollojj.startup.WhenReady;
import com.ixsadex.apollojj.store.ItemReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ItemCache<T1> extends AbstractItemReadStore<T1> implements ItemReadStore<T1> {

  private final Logger log = LoggerFactory.getLogger(getClass());

  private PathChildrenCache pathCache;
  private final String storePath;
  /**
   * Keyed by the full path each child reports, so getItem finds an entry only when getPath builds
   * that same full path.
   */
  final Map<String, CachedEntity<T1>> items;

  protected final Meter cacheHit;
  protected final Meter cacheMiss;
  protected final Meter cachePut;
  protected final Meter notFound;
  protected final Timer getItemTimer;
  protected final Timer listItemsTimer;

  public ItemCache(CuratorComponent curator, MetricRegistry metricRegistry, String storePath, ItemReader<T1> itemReader) {
    super(metricRegistry, storePath, itemReader);
    this.items = new ConcurrentHashMap<>();
    this.storePath = storePath;

    // Metric names use the runtime subclass, so each concrete cache reports its own meters and
    // timers.
    cacheHit = metricRegistry.meter(MetricRegistry.name(getClass(), "cacheHit"));
    cacheMiss = metricRegistry.meter(MetricRegistry.name(getClass(), "cacheMiss"));
    cachePut = metricRegistry.meter(MetricRegistry.name(getClass(), "cachePut"));
    getItemTimer = metricRegistry.timer(MetricRegistry.name(getClass(), "getItem"));
    notFound = metricRegistry.meter(MetricRegistry.name(getClass(), "notFound"));
    listItemsTimer = metricRegistry.timer(MetricRegistry.name(getClass(), "listItems"));
  }

  @WhenReady
  public void curatorAvailable(CuratorComponent curator) throws Exception {
    // The third argument keeps node data in the cache, which the listener and getItemBytes need
    // for the bytes.
    pathCache = new PathChildrenCache(curator.get(), storePath, true);

    pathCache.getListenable().addListener(new PathChildrenCacheListener() {
      @Override
      public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
        if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_REMOVED)) {
          items.remove(event.getData().getPath());
        } else if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_ADDED) ||
            event.getType().equals(PathChildrenCacheEvent.Type.CHILD_UPDATED)) {
          byte[] byteVersion = event.getData().getData();
          // Added and changed nodes are parsed again; a node with at least one child is flagged as
          // having children, and the stored version is the node's data version.
          items.put(event.getData().getPath(),
              new CachedEntity<>(ItemAndVersion.of(convert(byteVersion),
                  event.getData().getStat().getNumChildren() > 0, event.getData().getStat().getVersion()), byteVersion));
        }
      }
    });
    // This mode primes the cache in the foreground before returning, so buildItemCache can copy
    // the loaded children into the map straight away.
    pathCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
    buildItemCache();
  }

  @Override
  protected T1 convert(byte[] jsonBytes) {
    return super.convert(jsonBytes);
  }

  @Override
  protected String getPath(String id, Map<String,Object> uriParams) {
    return super.getPath(id, uriParams);
  }

  @Override
  protected String getPath(String id) {
    return super.getPath(id);
  }

  private void buildItemCache() {
    for (ChildData childData : pathCache.getCurrentData()) {
      byte[] byteVersion = childData.getData();
      items.put(childData.getPath(),
          new CachedEntity<>(ItemAndVersion.of(convert(byteVersion),
              childData.getStat().getNumChildren() > 0, childData.getStat().getVersion()), byteVersion));
    }
  }

  @PreDestroy
  public void shutdown() throws IOException {
    // pathCache is null until curatorAvailable has run, so shutdown also works on a cache that
    // never started.
    if (pathCache != null)
      pathCache.close();
    items.clear();
  }

  public void refresh() throws Exception {
    // The map is emptied first, so getItem reports every item as not found until buildItemCache
    // finishes.
    items.clear();
    if (pathCache != null) {
      pathCache.rebuild();
    }
    buildItemCache();
  }

  @Override
  public boolean hasItem(String id) {
    String path = getPath(id);
    ChildData child = pathCache.getCurrentData(path);
    return child != null;
  }

  @Override
  public boolean hasItem(String id, Map<String, Object> uriParams) throws ItemStoreException {
    String path = getPath(id, uriParams);
    try {
      ChildData child = pathCache.getCurrentData(path);
      return child != null;
    } catch (Exception e) {
      throw new ItemStoreException.ItemStorageException("Could not check path '" + path + "' in ZooKeeper", e);
    }
  }


  @Override
  public ItemAndVersion<T1> getItem(String id) throws ItemStoreException {
    return getItem(id, emptyParams());
  }

  @Override
  public ItemAndVersion<T1> getItem(String id, Map<String, Object> uriParams) throws ItemStoreException {
    // A miss is counted as notFound rather than cacheMiss, because only the map is consulted and
    // nothing is fetched.
    CachedEntity<T1> item = items.get(getPath(id, uriParams));
    if (item == null || item.item == null) {
      notFound.mark();
      return ItemAndVersion.absent();
    } else {
      cacheHit.mark();
      return item.item;
    }
  }

  @Override
  public ItemAndVersion<byte[]> getItemBytes(String id, Map<String, Object> uriParams) throws ItemStoreException.ItemStorageException {
    Timer.Context timerContext = getItemTimer.time();
    try {
      // hasItem and the read below look up the same path separately; if the node vanishes between
      // them, the null branch returns absent.
      if (hasItem(id, uriParams)) {
        String path = getPath(id, uriParams);
        ChildData child;
        try {
          child = pathCache.getCurrentData(path);
        } catch (Exception e) {
          throw new ItemStoreException.ItemStorageException("Could not read bytes from ZooKeeper for path '" + path + "'", e);
        }

        if (child == null) {
          notFound.mark();
          return ItemAndVersion.absent();
        } else {
          cacheHit.mark();
          // Returns the raw node bytes without parsing, with the children flag and version taken
          // from the node stat as in the map entries.
          return ItemAndVersion.of(child.getData(), child.getStat().getNumChildren() > 0, child.getStat().getVersion());
        }
      } else {
        notFound.mark();
        return ItemAndVersion.absent();
      }
    } finally {
      timerContext.stop();
    }
  }

  @Override
  public List<T1> getItems() throws ItemStoreException {
    return getItems(emptyParams());
  }

  private CachedEntity<T1> getItemFromPathCache(String path) {
    ChildData child = pathCache.getCurrentData(path);
    if (child != null) {
      return new CachedEntity<>(ItemAndVersion.of(convert(child.getData()), child.getStat().getNumChildren() > 0, child.getStat().getVersion()), child.getData());
    }
    return null;
  }

  private Set<String> listPathsFromPathCache() {
    Set<String> found = new HashSet<>();
    for (ChildData child : pathCache.getCurrentData()) {
      found.add(child.getPath());
    }
    return found;
  }

  @Override
  public List<T1> getItems(Map<String, Object> uriParams) throws ItemStoreException {
    // Walks the children the PathChildrenCache holds now; a path with no map entry is parsed on
    // the spot, stored and counted as cacheMiss.
    Set<String> paths = listPathsFromPathCache();
    List<T1> list = new ArrayList<>(paths.size());

    CachedEntity<T1> t;
    for (String path : paths) {
      CachedEntity<T1> entity = items.get(path);
      if (entity != null) {
        cacheHit.mark();
        list.add(entity.item.get());
      } else {

        // these should be caught reliably in the watcher
        t = getItemFromPathCache(path);
        if (t != null) {
          cacheMiss.mark();
          items.put(path, t);
          list.add(t.item.get());
        }
      }
    }
    return list;
  }

  @Override
  public List<String> listItems() throws ItemStoreException {
    return listItems(emptyParams());
  }

  @Override
  public List<String> listItems(Map<String, Object> uriParams) throws ItemStoreException {
    List<String> ids;
    Timer.Context timerContext = listItemsTimer.time();
    try {
      Set<String> paths = listPathsFromPathCache();

      ids = new ArrayList<>();
      // Ids are the paths with the store path and its slash cut off: for store path /history (8
      // characters), pathLength is 9 and /history/web gives web.
      int pathLength = getStorePath().length() + 1;
      for (String path : paths) {
        ids.add(path.substring(pathLength));
      }

    } catch (Exception e) {
      log.debug("Could not list items in ZooKeeper path " + getStorePath(), e);
      throw new ItemStoreException.ItemStorageException("Could not list items at ZooKeeper path " + getStorePath(), e);
    } finally {
      timerContext.close();
    }
    return ids;
  }


  private String getStorePath() {
    return storePath;
  }


  /**
   * Pairs the parsed item with the raw bytes it was parsed from.
   */
  private class CachedEntity<T> {
    final ItemAndVersion<T> item;
    final byte[] asBytes;

    private CachedEntity(ItemAndVersion<T> item, byte[] asBytes) {
      this.item = item;
      this.asBytes = asBytes;
    }
  }
}
