/*
 * Stores items of type T as ZooKeeper nodes through Curator, one node per item, at a path built
 * from a path template, the item id and URI parameters. Reads return the node's bytes with its
 * ZooKeeper data version, and writes and deletes check that version, so callers can do optimistic
 * updates. The Curator client comes either from the constructor or from init() once startup
 * signals readiness. Every operation goes through getCurator(), which throws IllegalStateException
 * until a client is set. Path templates, serialization and timers are inherited from
 * AbstractItemStore.
 */
package com.ixsadex.apollojj.component;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollojj.component.ItemReadStore.ItemAndVersion;
import com.ixsadex.apollojj.component.ItemStoreException.ItemSerializationException;
import com.ixsadex.apollojj.component.ItemStoreException.ItemStorageException;
import com.ixsadex.apollojj.component.ItemStoreException.ItemVersionException;
import com.ixsadex.apollojj.startup.WhenReady;
import com.ixsadex.apollojj.store.ItemReader;
import com.ixsadex.apollojj.store.ItemReaders;
import com.ixsadex.apollojj.store.ItemWriter;
import com.ixsadex.apollojj.store.ItemWriters;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.codehaus.jackson.map.ObjectMapper;

public class ItemStore<T> extends AbstractItemStore<T> {
    // ZK client for read and write operations
    protected CuratorFramework curatorFramework;
    /**
     * Node mode used when putItem creates a node. It is PERSISTENT unless the six-argument
     * constructor supplies another; an EPHEMERAL node would disappear when the Curator session
     * ends.
     */
    protected final CreateMode createMode;

    /**
     * Leaves curatorFramework null, so init() must run before any read or write, or getCurator()
     * throws.
     */
    public ItemStore(final CuratorComponent curator,
                     final MetricRegistry metricRegistry,
                     final String storePath,
                     final ItemReader<T> itemReader,
                     final ItemWriter<T> itemWriter) {
        super(storePath, metricRegistry, itemReader, itemWriter);
        // Uninitialized until init() is called
        this.createMode = CreateMode.PERSISTENT;
    }

    public ItemStore(final CuratorFramework curator,
                     final MetricRegistry metricRegistry,
                     final String storePath,
                     final ItemReader<T> itemReader,
                     final ItemWriter<T> itemWriter) {
        super(storePath, metricRegistry, itemReader, itemWriter);
        this.curatorFramework = curator;
        this.createMode = CreateMode.PERSISTENT;
    }

    public ItemStore(final CuratorFramework curator,
                     final MetricRegistry metricRegistry,
                     final String storePath,
                     final ItemReader<T> itemReader,
                     final ItemWriter<T> itemWriter,
                     final CreateMode createMode) {
        super(storePath, metricRegistry, itemReader, itemWriter);
        this.curatorFramework = curator;
        this.createMode = createMode;
    }

    /**
     * Builds a Jackson reader and writer from the mapper and class. Like the other
     * CuratorComponent constructor, it needs init() before use.
     */
    @Deprecated
    public ItemStore(final CuratorComponent curator,
                     final MetricRegistry metricRegistry,
                     final ObjectMapper mapper,
                     final String storePath,
                     final Class<T> itemClass) {
        super(storePath,
                metricRegistry,
                ItemReaders.newJacksonReader(mapper, itemClass),
                ItemWriters.newJacksonWriter(mapper, itemClass));
        this.createMode = CreateMode.PERSISTENT;
    }

    /**
     * Runs when the startup framework reports readiness, and sets the client taken from the
     * component.
     */
    @WhenReady
    public void init(CuratorComponent curator) {
        curatorFramework = curator.get();
    }

    @Override
    public boolean hasItem(String id, Map<String, Object> uriParams) throws ItemStoreException {
        // checkExists yields a Stat, or null when the node is absent. Any Curator failure is
        // wrapped in ItemStorageException.
        final String path = getPath(id, uriParams);
        try {
            return getCurator().checkExists().forPath(path) != null;
        } catch (Exception e) {
            throw new ItemStorageException("Could not check path '" + path + "' in ZooKeeper", e);
        }
    }

    private CuratorFramework getCurator() {
        if(null != curatorFramework) {
            return curatorFramework;
        } else {
            throw new IllegalStateException("Zookeeper is not yet available");
        }
    }

    public CreateMode getCreateMode() {
        return createMode;
    }

    /**
     * Checks that the node exists, then reads it. The read still catches NoNodeException because
     * the node can be deleted between the two calls. The timer is stopped in finally, so failed
     * reads are timed too.
     */
    @Override
    public ItemAndVersion<byte[]> getItemBytes(String id, Map<String, Object> uriParams) throws ItemStorageException {
        final Timer.Context timerContext = getItemTimer.time();
        try {
            if (!hasItem(id, uriParams)) {
                return ItemAndVersion.absent();
            }
            final String path = getPath(id, uriParams);

            final Stat stat = new Stat();
            final byte[] jsonBytes;
            try {
                jsonBytes = getCurator().getData().storingStatIn(stat).forPath(path);
            } catch (KeeperException.NoNodeException e ) {
                return ItemAndVersion.absent();
            } catch (Exception e) {
                throw new ItemStorageException("Could not read bytes from ZooKeeper for path '" + path + "'", e);
            }
            // The boolean is true when the node has child nodes. The version is ZooKeeper's data
            // version, which is 0 on create and rises by one with each setData.
            return ItemAndVersion.of(jsonBytes, stat.getNumChildren() > 0, stat.getVersion());
        } finally {
            timerContext.stop();
        }
    }

    @Override
    public int putItem(String id, Map<String, Object> uriParams, T item, int version, boolean create) throws ItemStoreException {
        final Timer.Context timerContext = putItemTimer.time();
        try {
            // Adds the id to the caller's map so buildFromMap can fill the item path template. The
            // map must therefore be mutable, and it keeps the "_id" entry after the call.
            uriParams.put("_id", id);
            final byte[] jsonBytes;
            try {
                jsonBytes = asBytes(item);
            } catch (Exception e) {
                throw new ItemSerializationException("Could not serialize item '" + item + "' with params '" + uriParams + "'", e);
            }

            // Fills the template variables from the map. For example, a template "/x/{_id}" with
            // id "a" gives the path "/x/a".
            final URI uri = UriBuilder.fromPath(itemPath).buildFromMap(uriParams);
            final String path = uri.getPath();
            final int newVersion;
            // The create branch ignores version and also creates missing parent nodes. A new node
            // starts at version 0, and an existing node becomes ItemVersionException.
            if (create) {
                try {
                    getCurator().create().creatingParentsIfNeeded().withMode(createMode).forPath(path, jsonBytes);
                    newVersion = 0;
                } catch (KeeperException.NodeExistsException e) {
                    throw new ItemVersionException("Could not create path '" + path + "', already exists");
                } catch (Exception e) {
                    throw new ItemStorageException("Could not create path '" + path + "'", e);
                }
            } else {
                final Stat newStat;
                try {
                    // ZooKeeper rejects the write if the node's current version differs from
                    // version, and a version of -1 matches any version. A missing node raises
                    // NoNodeException, which lands in the generic ItemStorageException branch.
                    newStat = getCurator().setData().withVersion(version).forPath(path, jsonBytes);
                } catch (KeeperException.BadVersionException e) {
                    throw new ItemVersionException("Could not update path '" + path + "', wrong version");
                } catch (Exception e) {
                    throw new ItemStorageException("Could not update path '" + path + "'", e);
                }
                // Returns the version after this write; for example, an update against version 3
                // returns 4.
                newVersion = newStat.getVersion();
            }
            return newVersion;
        } finally {
            timerContext.stop();
        }
    }

    @Override
    public boolean deleteItem(String id, Map<String, Object> uriParams, int version) throws ItemStoreException {
        if (!hasItem(id, uriParams)) {
            return false;
        }
        final String path = getPath(id, uriParams);
        try {
            getCurator().delete().deletingChildrenIfNeeded().withVersion(version).forPath(path);
            return true;
        } catch (KeeperException.NoNodeException e) {
            return false;
        } catch (KeeperException.BadVersionException e) {
            throw new ItemVersionException("Could not delete path '" + path + "', wrong version", e);
        } catch (Exception e) {
            throw new ItemStorageException("Could not delete path '" + path + "'", e);
        }
    }

    @Override
    public List<String> deleteAllItems(Map<String, Object> uriParams) throws ItemStoreException {
        final List<String> ids = listItems(uriParams);
        final List<String> deleted = new ArrayList<>(ids.size());
        for (String id : ids) {
            boolean del = deleteItem(id, uriParams);
            if (del) {
                deleted.add(id);
            }
        }
        return deleted;
    }

    @Override
    public List<String> listItems(Map<String, Object> uriParams) throws ItemStoreException {
        final Timer.Context timerContext = listItemsTimer.time();
        try {
            final URI uri = UriBuilder.fromPath(storePath).buildFromMap(uriParams);
            final String path = uri.toString();
            final List<String> ids;
            try {
                ids = getCurator().getChildren().forPath(path);
            } catch (KeeperException.NoNodeException e) {
                return Collections.emptyList();
            } catch (Exception e) {
                LOG.debug("Could not list items in ZooKeeper path " + path, e);
                throw new ItemStorageException("Could not list items at ZooKeeper path " + path, e);
            }
            return ids;
        } finally {
            timerContext.close();
        }
    }

}
