/*
 * Keeps one cluster id shared by all nodes through a ZooKeeper node. When Curator is ready, init
 * reads the UTF-8 id stored at /cluster-id, or, if none exists, stores a new random UUID there. If
 * another node creates the node first, its id is adopted. Any other ZooKeeper error is only
 * logged, so getClusterId may then return null.
 */
package com.ixsadex.apollojj.usage;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.component.CuratorComponent;
import com.ixsadex.apollojj.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class ServerInfo {

    private static final Logger LOG = LoggerFactory.getLogger(ServerInfo.class);
    private String CLUSTER_ID_ZK_PATH = "/cluster-id";
    private String clusterId;

    @Inject
    public ServerInfo(CuratorComponent curatorComponent) {
    }

    @WhenReady
    public void init(CuratorComponent curatorComponent) {
        initClusterId(curatorComponent.get());
    }

    private void initClusterId(CuratorFramework curator) {
        try {
            if (curator.checkExists().forPath(CLUSTER_ID_ZK_PATH) != null) {
                byte[] bytes = curator.getData().forPath(CLUSTER_ID_ZK_PATH);
                clusterId = new String(bytes, Charset.forName("UTF-8"));
            } else {
                // The id is assigned before the create, so if the write fails for another reason
                // this node keeps an id that is not stored.
                clusterId = UUID.randomUUID().toString();
                try {
                    curator.create().forPath(CLUSTER_ID_ZK_PATH, clusterId.getBytes(Charset.forName("UTF-8")));
                } catch (KeeperException.NodeExistsException e) {
                    // Another node stored its id first; that one is the cluster's.
                    clusterId = new String(curator.getData().forPath(CLUSTER_ID_ZK_PATH), Charset.forName("UTF-8"));
                }
            }
        }
        catch (Exception e) {
            LOG.warn("Could not read/write cluster id from/to Zk", e);
        }
    }

    /**
     * Null until init has read or created the id.
     */
    public String getClusterId() {
        return clusterId;
    }
}
