/*
 * Periodically gathers usage metrics through a client resource and hands them to a reporter: a
 * logging one every minute in test mode, otherwise a Lucid one every 10080 minutes. start waits
 * until the UsageClientResource is available, then creates a rate converter and a one-thread
 * scheduler. While the dynamic usageMonitor flag is true, each run first sends server info once,
 * then the current metrics with RATE counters turned into deltas. LeaderComponent calls start on
 * winning leadership and shutdown on losing it; shutdown stops the scheduler.
 */
package com.ixsadex.apollojj.usage;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollojj.client.ClientResourceFactory;
import com.ixsadex.apollojj.client.resources.UsageClientResource;
import com.ixsadex.apollojj.common.models.MetricValue;
import com.ixsadex.apollojj.component.ClientComponent;
import com.ixsadex.apollojj.usage.reporter.LoggingMetricsReporter;
import com.ixsadex.apollojj.usage.reporter.LucidMetricsReporter;
import com.ixsadex.apollojj.usage.reporter.MetricsReporter;
import com.ixsadex.apollojj.usage.source.MetricsSource;
import com.ixsadex.apollojj.usage.source.ServerInfoMetricsSource;
import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicBooleanProperty;
import com.netflix.config.DynamicPropertyFactory;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.configuration.ConversionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageMonitor {

    private static final Logger LOG = LoggerFactory.getLogger(UsageMonitor.class);
    /**
     * Read live on every run, so reporting can be switched on or off without a restart; it
     * defaults to off.
     */
    private static final String CONF_KEY_ENABLED = "usageMonitor";
    //true: report each minute to the log; otherwise report to Lucid once a week
    private static final String CONF_KEY_TEST_MODE = "usageMonitor.testMode";
    // seconds until the first report after this node starts the monitor (default 60 minutes)
    private static final String CONF_KEY_DELAY = "usageMonitor.delaySeconds";

    private final ClientComponent clientComponent;
    private final MetricsReporter reporter;
    private final MetricsSource serverInfoMetricsSource;

    private ScheduledExecutorService scheduler;
    private RateConverter rateConverter;
    private final DynamicBooleanProperty enabled;
    /**
     * Read once at construction, so changing it later affects neither the reporter nor the period.
     */
    private final Boolean testMode;

    /**
     * Reporting period in minutes, converted to seconds when scheduling.
     */
    private final long periodInMin;
    /**
     * Lets reportOnce send server info at most once per monitor instance, even across a stop and a
     * later start.
     */
    private final AtomicBoolean serverInfoReported = new AtomicBoolean(false);

    @Inject
    public UsageMonitor(
            ClientComponent clientComponent,
            LoggingMetricsReporter loggingReporter,
            LucidMetricsReporter lucidReporter,
            ServerInfoMetricsSource serverInfoMetricsSource) {
        this.clientComponent = clientComponent;
        this.serverInfoMetricsSource = serverInfoMetricsSource;
        this.enabled = DynamicPropertyFactory.getInstance().getBooleanProperty(CONF_KEY_ENABLED, false);
        this.testMode = ConfigurationManager.getConfigInstance().getBoolean(CONF_KEY_TEST_MODE, false);
        //different reporter and period in test mode
        if (testMode) {
            this.reporter = loggingReporter;
            periodInMin = 1;
        } else {
            this.reporter = lucidReporter;
            periodInMin = 10080; //once a week
        }
    }

    public void start() {
        clientComponent.onResourceAvailable(UsageClientResource.class, new ClientResourceFactory.ResourceAvailableCallback<UsageClientResource>() {
            @Override
            public void available(UsageClientResource resource) {
                // The scheduler is created even when reporting is disabled, because each run
                // rechecks the flag, so enabling it later starts reporting.
                if (!isEnabled()) {
                    LOG.info("IxsaDex Usage Monitor is disabled");
                } else {
                    LOG.info("Starting IxsaDex Usage Monitor" + (testMode ? " in test mode" : ""));
                }
                // A fresh converter on each start drops earlier samples, so the first RATE value
                // after a start is the raw counter.
                rateConverter = new RateConverter();
                scheduler = Executors.newScheduledThreadPool(1);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (isEnabled()) {
                            reportOnce();
                            report();
                        }
                    }
                };
                // The first run comes after usageMonitor.delaySeconds (default 60 minutes), then one
                // every periodInMin minutes. At a fixed rate, a slow run delays the next one rather
                // than overlapping it.
                long delay = ConfigurationManager.getConfigInstance().getLong(CONF_KEY_DELAY, 3600);
                // Example: in test mode the period is 1*60 = 60 seconds; otherwise it is 10080*60
                // = 604800 seconds.
                scheduler.scheduleAtFixedRate(runnable, delay, periodInMin * 60, TimeUnit.SECONDS);
            }
        });
    }

    /**
     * Returns whether or not usage statistics reporting is enabled for this
     * Apollo instance.
     *
     * @return whether or not usage statistics reporting is enabled
     */
    private boolean isEnabled() {
        try {
            // An invalid property value surfaces here as ConversionException and is treated as
            // disabled, so a bad value does not break the scheduled task.
            return enabled.get();
        } catch (ConversionException e) {
            LOG.error("Failed to translate property value; defaulting to 'false': ", e);
            return false;
        }
    }

    public void report() {
        try {
            Optional<UsageClientResource> maybeUsageClient = clientComponent.getResourceClient(UsageClientResource.class);
            if (maybeUsageClient.isPresent()) {
                UsageClientResource usageClient = maybeUsageClient.get();
                List<MetricValue> metrics = usageClient.getUsageMetrics(false);
                for (MetricValue metric : metrics) {
                    // Only RATE metrics are changed, in place, before the whole list is reported;
                    // a failed conversion keeps that metric's raw value, and the rest are still
                    // sent.
                    if (metric.getType() == MetricValue.Type.RATE) {
                        try {
                            metric.setValue(rateConverter.convertToRate(metric));
                        }
                        catch (Exception e) {
                            LOG.warn("Could not convert " + metric + " to rate", e);
                        }
                    }
                }
                reporter.report(metrics);
            } else {
                // Without a client this run is skipped; the next scheduled run tries again.
                LOG.debug("UsageClientResource isn't available; cannot report metrics");
            }
        } catch (Throwable e) {
            LOG.warn("Could not report Usage statistics", e);
        }
    }

    public void reportOnce() {
        if (serverInfoReported.get()) {
            return;
        }
        // The flag is set before reporting, so a failed server info report is not retried.
        serverInfoReported.set(true);

        // Caught as in report: an exception escaping the scheduled task would cancel all later runs.
        try {
            List<MetricValue> metrics = serverInfoMetricsSource.getMetrics();
            reporter.report(metrics);
        } catch (Throwable e) {
            LOG.warn("Could not report server info", e);
        }
    }

    public void shutdown() {
        // Null until the resource callback has run; shutdown cancels later periodic runs but lets
        // a run already in progress finish.
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }
}
