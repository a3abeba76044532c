/*
 * Runs a Curator leader election so that, among instances sharing the latch path, only the elected
 * one runs the usage monitor. The constructor builds a latch on a ZooKeeper path derived from the
 * monitor's class name and registers this object as its listener. Once Curator is ready, start
 * joins the election. The latch then calls isLeader or notLeader, which start or stop the monitor,
 * and shutdown closes the latch on teardown.
 */
package com.ixsadex.apollojj.usage;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.component.CuratorComponent;
import com.ixsadex.apollojj.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;

import javax.annotation.PreDestroy;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class LeaderComponent implements LeaderLatchListener {

    /**
     * Logs under UsageMonitor's name, so these messages appear alongside the monitor's own.
     */
    private static final Logger LOG = LoggerFactory.getLogger(UsageMonitor.class);
    private final CuratorFramework curator;
    private final LeaderLatch leaderLatch;
    private final UsageMonitor monitor;

    @Inject
    public LeaderComponent(final CuratorComponent curatorComponent, final Injector injector) {
        this.curator = curatorComponent.get();
        // Every instance computes the same path, "/leaders/UsageMonitor", so all of them compete
        // in one election.
        this.leaderLatch = new LeaderLatch(curator, "/leaders/" + UsageMonitor.class.getSimpleName());
        this.leaderLatch.addListener(this);
        this.monitor = injector.getInstance(UsageMonitor.class);
    }

    @WhenReady
    public void start(final CuratorComponent curatorComponent) throws Exception {
        LOG.debug("Starting leader election process for " + monitor.getClass().getName());
        leaderLatch.start();
    }

    @PreDestroy
    public void shutdown() throws IOException {
        // Releases the latch so that another instance can win the election. NOTIFY_LEADER calls
        // notLeader while this instance leads, which shuts the monitor's scheduler down.
        leaderLatch.close(LeaderLatch.CloseMode.NOTIFY_LEADER);
    }

    @Override
    public void isLeader() {
        LOG.debug("I am the leader, starting " + monitor.getClass().getName());
        monitor.start();
    }

    @Override
    public void notLeader() {
        LOG.debug("I am not the leader anymore, shutting down " + monitor.getClass().getName());
        monitor.shutdown();
    }
}
