/*
 * Creates a Curator ZooKeeper client and registers it with CloseableRegistry so that closeAll
 * closes it. Registration throws IllegalStateException once closing has begun.
 */
package com.ixsadex.apollojj.common;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;

public class ApolloCuratorFrameworkFactory {

    public static CuratorFramework newClient(String connectString, RetryPolicy retryPolicy) {
        CuratorFramework cf = CuratorFrameworkFactory.newClient(connectString, retryPolicy);
        CloseableRegistry.register(cf);
        return cf;
    }
}
