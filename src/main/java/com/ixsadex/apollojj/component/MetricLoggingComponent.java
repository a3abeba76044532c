/*
 * Reports every metric of the shared MetricRegistry into a metrics collection as index-pipeline
 * documents, and sets up the cluster jobs that roll those documents up and prune them. init starts
 * a periodic task through the injected scheduler. Each run has ScheduledReporter gather the
 * registry's gauges, counters, histograms, meters and timers, makes sure the collection exists,
 * checks the pipeline, turns each metric into one document and indexes the batch with a trailing
 * commit. lastCount carries each counting metric's previous count from run to run, so a document
 * can hold the increment since the last report. init also builds ten hourly and daily rollup
 * aggregations, a schedule for each and a delete schedule, and saves the missing ones in a delayed
 * one-off task.
 */
package com.ixsadex.apollojj.component;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Counting;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metered;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.client.resources.CollectionClientResource;
import com.ixsadex.apollojj.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollojj.client.resources.SchedulerClientResource;
import com.ixsadex.apollojj.client.resources.SignalAggregatorClientResource;
import com.ixsadex.apollojj.common.CloseableRegistry;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.AggregateFuncSpec;
import com.ixsadex.apollojj.common.models.AggregationType;
import com.ixsadex.apollojj.common.models.CallMethod;
import com.ixsadex.apollojj.common.models.CallParams;
import com.ixsadex.apollojj.common.models.Schedule;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.pipeline.PipelineErrors;
import com.ixsadex.apollojj.startup.WhenReady;
import com.netflix.config.DynamicStringProperty;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.apache.solr.common.util.DateUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A component that logs all metrics to a collection in the cluster.
 */
@Singleton
@AutoBindSingleton
public class MetricLoggingComponent extends ScheduledReporter {

  private static final Logger log = LoggerFactory.getLogger(MetricLoggingComponent.class);

  public static final String DEFAULT_METRIC_COLLECTION_NAME = "system_metrics";
  public static final String DEFAULT_METRIC_CLUSTER_NAME = "default";

  /**
   * Configuration key for the report period in seconds. getMetricPollSeconds reads it once in
   * init, with a default of 300, and the listener registered in init reacts to later changes of
   * it.
   */
  private static final String METRIC_POLL_KEY = "com.ixsadex.apollojj.metrics.poll.seconds";
  /**
   * Key of the dynamic property that names the index pipeline used for metric documents.
   */
  private static final String METRIC_PIPELINE_NAME = "com.ixsadex.apollojj.metrics.pipeline";

  public static final String DEFAULT_PIPELINE_ID = "system_metrics.pipeline";
  public static final String TASK_NAME = "metric-writer";

  /**
   * Dynamic property under METRIC_PIPELINE_NAME, defaulting to DEFAULT_PIPELINE_ID. getPipelineId
   * reads it on every report, so a changed pipeline name applies from the next run.
   */
  final DynamicStringProperty pipelineName;
  final ConfigurationComponent configurationComponent;
  final CollectionManager collectionManager;
  final MetricRegistry metricRegistry;
  final ClientComponent clientComponent;
  final protected ScheduledRunnableComponent scheduler;

  /**
   * Handle of the current periodic report task. It stays null until start runs, and start sets it
   * to null when the period is not positive. shutdown, the registered closeable and the
   * configuration listener all cancel whatever handle is here at that moment.
   */
  ScheduledFuture<?> recorder;
  final CollectionComponent collectionComponent;
  final CuratorComponent curatorComponent;

  /**
   * Last reported count per metric name, shared by all report runs. newDocument compares against
   * it to compute count_increment_l and writes the new count back atomically. Entries are only
   * added or replaced, never removed.
   */
  ConcurrentMap<String, Long> lastCount = new ConcurrentHashMap<>();

  /**
   * Static, so every instance, subclasses included, serializes the check-and-create of the metrics
   * collection in getOrCreateCollection through one lock.
   */
  final protected static Lock createCollectionLock = new ReentrantLock();


  /**
   * Passes the registry to ScheduledReporter with the filter that keeps every metric. Rates are
   * converted to per second and durations to milliseconds, which is what convertRate and
   * convertDuration apply when documents are built. Only stores collaborators; nothing is
   * scheduled until init.
   */
  @Inject
  public MetricLoggingComponent(ConfigurationComponent configurationComponent,
                                CollectionManager collectionManager,
                                MetricRegistry metricRegistry,
                                CollectionComponent collectionComponent,
                                ClientComponent clientComponent,
                                CuratorComponent curatorComponent,
                                ScheduledRunnableComponent scheduler) {
    super(metricRegistry, "solr", MetricFilter.ALL, TimeUnit.SECONDS, TimeUnit.MILLISECONDS);
    this.configurationComponent = configurationComponent;
    this.collectionManager = collectionManager;
    this.metricRegistry = metricRegistry;
    this.collectionComponent = collectionComponent;
    this.curatorComponent = curatorComponent;
    this.pipelineName = new DynamicStringProperty(METRIC_PIPELINE_NAME, DEFAULT_PIPELINE_ID);

    this.clientComponent = clientComponent;
    this.scheduler = scheduler;
  }

  /**
   * Runs once the application is ready. It reads the poll period, registers the listener for later
   * changes, starts the recorder, and queues the default aggregations and schedules. Only the
   * injected client component is used for the aggregations, not the resource arguments.
   */
  @WhenReady
  public void init(CollectionClientResource collectionClientResource,
                   SignalAggregatorClientResource aggregatorClientResource,
                   IndexPipelineClientResource indexPipelineClientResource,
                   SchedulerClientResource schedulerClientResource,
                   SearchClusterComponent.DefaultSolrClient solrClient) {

    final int metricPollSeconds = getMetricPollSeconds();
    // Registered before the first start, so a period change arriving at any later time replaces
    // whatever recorder is current.
    configurationComponent.setCallback(METRIC_POLL_KEY, new ConfigurationListener() {
      @Override
      public void configurationChanged(ConfigurationEvent event) {
        // Acts only after the new value has been applied, and ignores a null value, so clearing
        // the key leaves the running schedule as it is.
        if (!event.isBeforeUpdate() && event.getPropertyValue() != null) {
          log.info("Polling period changed; rescheduling polling thread for " + event.getPropertyValue() + " seconds");
          if (recorder != null) {
            // Passing false lets a report that is already running finish before the old schedule
            // stops.
            recorder.cancel(false);
          }
          // The value must parse as a long. The one-argument start uses the period as the initial
          // delay too: for example, a change to 60 makes the first new report run 60 seconds later
          // and then every 60 seconds.
          start(Long.valueOf(event.getPropertyValue().toString()), TimeUnit.SECONDS);
        }
      }
    });
    // The first report waits 150 seconds, then repeats every metricPollSeconds, by default 300. A
    // period of zero or less schedules nothing, and recorder stays null.
    start(150L,metricPollSeconds, TimeUnit.SECONDS);

    createDefaultAggregations(clientComponent);
  }

  @VisibleForTesting
  protected void createDefaultAggregations(ClientComponent clientComponent) {
    Optional<SignalAggregatorClientResource> maybeAggregatorClientResource = clientComponent.getResourceClient(SignalAggregatorClientResource.class);
    if (!maybeAggregatorClientResource.isPresent()) {
      log.error("No aggregator service available in the cluster!");
      return;
    }

    // These three ages divide the data. Documents younger than one day stay raw. Documents aged
    // one day to one month are rolled up hourly, and documents aged one month to thirteen months
    // are rolled up daily. The delete schedule removes anything older than the daily window.
    String unaggregated = "1DAY";
    String hourly =  "1MONTH";
    String daily =  "13MONTHS";
    // With the values above, hourlyRange is "[NOW-1MONTH TO NOW-1DAY]" and dailyRange is
    // "[NOW-13MONTHS TO NOW-1MONTH]".
    String hourlyRange = "[NOW-" + hourly + " TO NOW-" + unaggregated + "]";
    String dailyRange = "[NOW-" + daily + " TO NOW-" + hourly + "]";
    // One empty map instance is passed as the params of every aggregation built below.
    Map<String, Object> paramMap = new HashMap<>();
    String collectionName = getMetricCollectionName();
    // This local hides the field of the same name, so every aggregation's output pipeline is set
    // to the string "default" and not to the configured metrics pipeline.
    String pipelineName = DEFAULT_METRIC_CLUSTER_NAME;


    final List<AggregationType> hourlyAggregations = buildHourlyAggregations(hourlyRange, paramMap, collectionName, pipelineName);
    final List<AggregationType> dailyAggregations = buildDailyAggregations(dailyRange, paramMap, collectionName, pipelineName);

    // Schedule ids equal the aggregation ids. Daily aggregations repeat with unit DAY and hourly
    // ones with unit HOUR.
    final List<Schedule> dailySchedules = buildSchedules(dailyAggregations, "DAY");
    final List<Schedule> hourlySchedules = buildSchedules(hourlyAggregations, "HOUR");

    Optional<SchedulerClientResource> schedulerClientResource = clientComponent.getResourceClient(SchedulerClientResource.class);

    // Aggregations, then their schedules, are saved once, 5 minutes later: the services answer by
    // then (they register while the web app starts, before its HTTP listener accepts calls), and a
    // schedule's target job id already exists when the schedule is added. One task per node: the
    // subclass SolrMetricLoggingComponent inherits this init and replaces the task with its equal.
    scheduler.scheduleOnce(MetricLoggingComponent.class.getName() + ".schedule.aggregations", new Runnable() {
      @Override
      public void run() {
        saveAggregationsIfNecessary(maybeAggregatorClientResource.get(), hourlyAggregations);
        saveAggregationsIfNecessary(maybeAggregatorClientResource.get(), dailyAggregations);
        saveSchedulesIfNecessary(schedulerClientResource.get(), hourlySchedules);
        saveSchedulesIfNecessary(schedulerClientResource.get(), dailySchedules);
        saveSchedulesIfNecessary(schedulerClientResource.get(), Collections.singletonList(getDeleteSchedule(daily)));
      }
    },5,TimeUnit.MINUTES);
  }

  /**
   * Builds the five daily rollups, one per signal type. Each groups by metric name and server over
   * the daily range, writes back to the same collection, and removes its source documents. They
   * read fields that the hourly rollups produce, not the raw report fields.
   */
  private List<AggregationType> buildDailyAggregations(String dailyRange, Map<String, Object> paramMap, String collectionName, String pipelineName) {
    // The count_d:* query restricts input to gauge documents that already went through the hourly
    // rollup. Raw gauge documents carry value_d and no count_d. Because the mean is derived from
    // summed sum_d and count_d, hours with more samples weigh more.
    final AggregationType dailyRollupGauges = AggregationType.builder()
            .setId("dailyMetricsRollup-gauges")
            .setGroupingFields(Arrays.asList("name_s", "server_s"))
            .setSignalTypes(Arrays.asList("gauge"))
            .setSelectQuery("count_d:*")
            .setTimeRange(dailyRange)
            .setOutputPipeline(pipelineName)
            .setOutputCollection(collectionName)
            .setSourceRemove(true)
            .setSourceCatchup(false)
            .setOutputRollup(false)
            .setAggregates(Arrays.asList(
            new AggregateFuncSpec(AggregateFuncSpec.Type.max.name(), Arrays.asList("max_d"), "max_d", null), // max_d:{max of max_d}
            new AggregateFuncSpec(AggregateFuncSpec.Type.min.name(), Arrays.asList("min_d"), "min_d", null), // min_d:{min of min_d}
            new AggregateFuncSpec(AggregateFuncSpec.Type.expr.name(), Arrays.asList("mean_d", "count_d", "sum_d"), "mean_d", Collections.singletonMap("expr", "sum_d / count_d")), // mean_d:{sum of sum_d / sum of count_d}
            new AggregateFuncSpec(AggregateFuncSpec.Type.sum.name(), Arrays.asList("count_d"), "count_d", null), // count_d:{sum of count_d}
            new AggregateFuncSpec(AggregateFuncSpec.Type.sum.name(), Arrays.asList("sum_d"), "sum_d", null) //sum_d:{sum of sum_d}
    )).setParams(paramMap).build();

    // Counter documents at this stage are hourly rollups. Keeping the max of count_l preserves the
    // latest cumulative count, while summing count_increment_l keeps the total growth over the
    // day.
    final AggregationType dailyRollupCounters = AggregationType.builder()
            .setId("dailyMetricsRollup-counters")
            .setGroupingFields(Arrays.asList("name_s", "server_s"))
            .setSignalTypes(Arrays.asList("counter"))
            .setSelectQuery("*:*")
            .setTimeRange(dailyRange)
            .setOutputPipeline(pipelineName)
            .setOutputCollection(collectionName)
            .setRollupPipeline(null)
            .setRollupAggregator(null)
            .setAggregator(null)
            .setSourceRemove(true)
            .setSourceCatchup(false)
            .setOutputRollup(false)
            .setAggregates(Arrays.asList(
                    new AggregateFuncSpec(AggregateFuncSpec.Type.max.name(), Arrays.asList("max_d"), "max_d", null),
                    new AggregateFuncSpec(AggregateFuncSpec.Type.min.name(), Arrays.asList("min_d"), "min_d", null),
                    new AggregateFuncSpec(AggregateFuncSpec.Type.max.name(), Arrays.asList("count_l"), "count_l", null), // max of the counts
                    new AggregateFuncSpec(AggregateFuncSpec.Type.sum.name(), Arrays.asList("count_increment_l"), "count_increment_l", null) // sum of all count increments
            )).setParams(paramMap).build();

    // Meters keep the same count fields as counters, plus the mean of the hourly mean rates.
    final AggregationType dailyRollupMeters = AggregationType.builder()
            .setId("dailyMetricsRollup-meters")
            .setGroupingFields(Arrays.asList("name_s", "server_s"))
            .setSignalTypes(Arrays.asList("meter"))
            .setSelectQuery("*:*")
            .setTimeRange(dailyRange)
            .setOutputPipeline(pipelineName)
            .setOutputCollection(collectionName)
            .setSourceRemove(true)
            .setSourceCatchup(false)
            .setOutputRollup(false)
            .setAggregates(Arrays.asList(
            new AggregateFuncSpec(AggregateFuncSpec.Type.max.name(), Arrays.asList("max_d"), "max_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.min.name(), Arrays.asList("min_d"), "min_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.max.name(), Arrays.asList("count_l"), "count_l", null), // max of the counts
            new AggregateFuncSpec(AggregateFuncSpec.Type.sum.name(), Arrays.asList("count_increment_l"), "count_increment_l", null), // sum of all count increments
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("mean_mean_rate_d"), "mean_mean_rate_d", null)
    )).setParams(paramMap).build();

    // Percentiles are averaged across hourly documents, so they approximate the day's percentiles
    // and are not recomputed from raw samples. The quantiles specs combine the multi-valued
    // quantile fields written by the hourly rollup.
    final AggregationType dailyRollupTimer = AggregationType.builder()
            .setId("dailyMetricsRollup-timers")
            .setGroupingFields(Arrays.asList("name_s", "server_s"))
            .setSignalTypes(Arrays.asList("timer"))
            .setSelectQuery("*:*")
            .setTimeRange(dailyRange)
            .setOutputPipeline(pipelineName)
            .setOutputCollection(collectionName)
            .setSourceRemove(true)
            .setSourceCatchup(false)
            .setOutputRollup(false)
            .setAggregates(Arrays.asList(
            new AggregateFuncSpec(AggregateFuncSpec.Type.max.name(), Arrays.asList("max_d"), "max_d", null), // taking the max of all max_d = "max_d:{ max of max_d }"
            new AggregateFuncSpec(AggregateFuncSpec.Type.min.name(), Arrays.asList("min_d"), "min_d", null), // taking the min of all min_d = "min_d:{ min of min_d }"
            new AggregateFuncSpec(AggregateFuncSpec.Type.max.name(), Arrays.asList("count_l"), "count_l", null), // max of the counts
            new AggregateFuncSpec(AggregateFuncSpec.Type.sum.name(), Arrays.asList("count_increment_l"), "count_increment_l", null), // sum of all count increments
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p50_d"), "p50_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p75_d"), "p75_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p98_d"), "p98_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p99_d"), "p99_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p999_d"), "p999_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("mean_mean_rate_d"), "mean_mean_rate_d", null), // mean_mean_rate_d:{mean of mean_mean_rate_d}
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("mean_mean_duration_d"), "mean_mean_duration_d", null),// mean_mean_duration_d : {mean of mean_mean_duration_d}
            new AggregateFuncSpec(AggregateFuncSpec.Type.quantiles.name(), Arrays.asList("quantiles_ds"), "quantiles_ds", Collections.<String, Object>singletonMap("multiValued", true)),
            new AggregateFuncSpec(AggregateFuncSpec.Type.quantiles.name(), Arrays.asList("quantiles_ls"), "quantiles_ls", Collections.<String, Object>singletonMap("multiValued", true))
    )).setParams(paramMap).build();

    // Uses the same aggregate list as the daily timer rollup, reading the hourly histogram
    // rollup's output fields.
    final AggregationType dailyRollupHistogram = AggregationType.builder()
            .setId("dailyMetricsRollup-histograms")
            .setGroupingFields(Arrays.asList("name_s", "server_s"))
            .setSignalTypes(Arrays.asList("histogram"))
            .setSelectQuery("*:*")
            .setTimeRange(dailyRange)
            .setOutputPipeline(pipelineName)
            .setOutputCollection(collectionName)
            .setSourceRemove(true)
            .setSourceCatchup(false)
            .setOutputRollup(false)
            .setAggregates(Arrays.asList(
            new AggregateFuncSpec(AggregateFuncSpec.Type.max.name(), Arrays.asList("max_d"), "max_d", null), // taking the max of all max_d = "max_d:{ max of max_d }"
            new AggregateFuncSpec(AggregateFuncSpec.Type.min.name(), Arrays.asList("min_d"), "min_d", null), // taking the min of all min_d = "min_d:{ min of min_d }"
            new AggregateFuncSpec(AggregateFuncSpec.Type.max.name(), Arrays.asList("count_l"), "count_l", null), // max of the counts
            new AggregateFuncSpec(AggregateFuncSpec.Type.sum.name(), Arrays.asList("count_increment_l"), "count_increment_l", null), // sum of all count increments
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p50_d"), "p50_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p75_d"), "p75_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p98_d"), "p98_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p99_d"), "p99_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p999_d"), "p999_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("mean_mean_rate_d"), "mean_mean_rate_d", null), // mean_mean_rate_d:{mean of mean_mean_rate_d}
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("mean_mean_duration_d"), "mean_mean_duration_d", null),// mean_mean_duration_d : {mean of mean_mean_duration_d}
            new AggregateFuncSpec(AggregateFuncSpec.Type.quantiles.name(), Arrays.asList("quantiles_ds"), "quantiles_ds", Collections.<String, Object>singletonMap("multiValued", true)),
            new AggregateFuncSpec(AggregateFuncSpec.Type.quantiles.name(), Arrays.asList("quantiles_ls"), "quantiles_ls", Collections.<String, Object>singletonMap("multiValued", true))
    )).setParams(paramMap).build();

    // The order counters, gauges, histograms, meters, timers is kept by the schedules built from
    // this list, and it is the order in which they are saved.
    return Arrays.asList(dailyRollupCounters, dailyRollupGauges, dailyRollupHistogram, dailyRollupMeters, dailyRollupTimer);
  }

  /**
   * Builds the five hourly rollups, which read the raw fields written by the create*Documents
   * methods, such as value_d, count_l, count_increment_l, mean_rate_d and values_ds or values_ls.
   * They rename some of these into the fields the daily rollups read, for example value_d into
   * max_d, min_d, mean_d, count_d and sum_d.
   */
  private List<AggregationType> buildHourlyAggregations(String hourlyRange, Map<String, Object> paramMap, String collectionName, String pipelineName) {
    // value_d:* matches only gauges whose value was a Number, because createGaugeDocuments writes
    // other values to value_s. Each group turns into one document whose count_d and sum_d let the
    // daily rollup rebuild a weighted mean.
    final AggregationType hourlyRollupGauges = AggregationType.builder()
            .setId("hourlyMetricsRollup-gauges")
            .setGroupingFields(Arrays.asList("name_s", "server_s"))
            .setSignalTypes(Arrays.asList("gauge"))
            .setSelectQuery("value_d:*")
            .setTimeRange(hourlyRange)
            .setOutputPipeline(pipelineName)
            .setOutputCollection(collectionName)
            .setSourceRemove(true)
            .setSourceCatchup(false)
            .setOutputRollup(false)
            .setAggregates(Arrays.asList(
            new AggregateFuncSpec(AggregateFuncSpec.Type.max.name(), Arrays.asList("value_d"), "max_d", null), // max_d:{max of value_d}
            new AggregateFuncSpec(AggregateFuncSpec.Type.min.name(), Arrays.asList("value_d"), "min_d", null), // min_d:{min of value_d}
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("value_d"), "mean_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.count.name(), Arrays.asList("value_d"), "count_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.sum.name(), Arrays.asList("value_d"), "sum_d", null)
    )).setParams(paramMap).build();

    // A raw counter document has only count_l and count_increment_l. The hour's min and max of the
    // cumulative count become min_d and max_d, and the max also stays as count_l for the daily
    // rollup.
    final AggregationType hourlyRollupCounters = AggregationType.builder()
            .setId("hourlyMetricsRollup-counters")
            .setGroupingFields(Arrays.asList("name_s", "server_s"))
            .setSignalTypes(Arrays.asList("counter"))
            .setSelectQuery("*:*")
            .setTimeRange(hourlyRange)
            .setOutputPipeline(pipelineName)
            .setOutputCollection(collectionName)
            .setSourceRemove(true)
            .setSourceCatchup(false)
            .setOutputRollup(false)
            .setAggregates(Arrays.asList(
            new AggregateFuncSpec(AggregateFuncSpec.Type.max.name(), Arrays.asList("count_l"), "max_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.min.name(), Arrays.asList("count_l"), "min_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.sum.name(), Arrays.asList("count_increment_l"), "count_increment_l", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.max.name(), Arrays.asList("count_l"), "count_l", null)
    )).setParams(paramMap).build();

    // Raw meter documents carry mean_rate_d from newDocument. It is averaged into
    // mean_mean_rate_d, which the daily meter rollup then averages again.
    final AggregationType hourlyRollupMeter = AggregationType.builder()
            .setId("hourlyMetricsRollup-meters")
            .setGroupingFields(Arrays.asList("name_s", "server_s"))
            .setSignalTypes(Arrays.asList("meter"))
            .setSelectQuery("*:*")
            .setTimeRange(hourlyRange)
            .setOutputPipeline(pipelineName)
            .setOutputCollection(collectionName)
            .setSourceRemove(true)
            .setSourceCatchup(false)
            .setOutputRollup(false)
            .setAggregates(Arrays.asList(
            new AggregateFuncSpec(AggregateFuncSpec.Type.max.name(), Arrays.asList("count_l"), "max_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.min.name(), Arrays.asList("count_l"), "min_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.max.name(), Arrays.asList("count_l"), "count_l", null), // max of the counts
            new AggregateFuncSpec(AggregateFuncSpec.Type.sum.name(), Arrays.asList("count_increment_l"), "count_increment_l", null), // sum of all count increments
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("mean_rate_d"), "mean_mean_rate_d", null)
    )).setParams(paramMap).build();

    // Raw timer documents hold durations already converted to milliseconds, with each snapshot
    // sample in values_ds. Those samples feed the quantiles and histogram outputs, and the timer's
    // mean_d becomes mean_mean_duration_d.
    final AggregationType hourlyRollupTimer = AggregationType.builder()
            .setId("hourlyMetricsRollup-timers")
            .setGroupingFields(Arrays.asList("name_s", "server_s"))
            .setSignalTypes(Arrays.asList("timer"))
            .setSelectQuery("*:*")
            .setTimeRange(hourlyRange)
            .setOutputPipeline(pipelineName)
            .setOutputCollection(collectionName)
            .setSourceRemove(true)
            .setSourceCatchup(false)
            .setOutputRollup(false)
            .setAggregates(Arrays.asList(
            new AggregateFuncSpec(AggregateFuncSpec.Type.max.name(), Arrays.asList("max_d"), "max_d", null), // taking the max of all max_d = "max_d:{ max of max_d }"
            new AggregateFuncSpec(AggregateFuncSpec.Type.min.name(), Arrays.asList("min_d"), "min_d", null), // taking the min of all min_d = "min_d:{ min of min_d }"
            new AggregateFuncSpec(AggregateFuncSpec.Type.max.name(), Arrays.asList("count_l"), "count_l", null), // max of the counts
            new AggregateFuncSpec(AggregateFuncSpec.Type.sum.name(), Arrays.asList("count_increment_l"), "count_increment_l", null), // sum of all count increments
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("mean_rate_d"), "mean_mean_rate_d", null), // mean_mean_rate_d:{mean of mean_rate_d}
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("mean_d"), "mean_mean_duration_d", null),// mean_mean_duration_d : {mean of mean_d}
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p50_d"), "p50_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p75_d"), "p75_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p98_d"), "p98_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p99_d"), "p99_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p999_d"), "p999_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.quantiles.name(), Arrays.asList("values_ds"), "quantiles_ds", Collections.<String, Object>singletonMap("multiValued", true)),
            new AggregateFuncSpec(AggregateFuncSpec.Type.quantiles.name(), Arrays.asList("values_ls"), "quantiles_ls", Collections.<String, Object>singletonMap("multiValued", true)),
            new AggregateFuncSpec(AggregateFuncSpec.Type.histogram.name(), Arrays.asList("values_ds"), "histogram_ds", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.histogram.name(), Arrays.asList("values_ls"), "histogram_ls", null)
    )).setParams(paramMap).build();

    // Raw histogram documents hold unconverted snapshot values, with each sample in values_ls.
    // Here mean_d is averaged into mean_mean_d.
    final AggregationType hourlyRollupHistogram = AggregationType.builder()
            .setId("hourlyMetricsRollup-histograms")
            .setGroupingFields(Arrays.asList("name_s", "server_s"))
            .setSignalTypes(Arrays.asList("histogram"))
            .setSelectQuery("*:*")
            .setTimeRange(hourlyRange)
            .setOutputPipeline(pipelineName)
            .setOutputCollection(collectionName)
            .setSourceRemove(true)
            .setSourceCatchup(false)
            .setOutputRollup(false)
            .setAggregates(Arrays.asList(
            new AggregateFuncSpec(AggregateFuncSpec.Type.max.name(), Arrays.asList("max_d"), "max_d", null), // taking the max of all max_d = "max_d:{ max of max_d }"
            new AggregateFuncSpec(AggregateFuncSpec.Type.min.name(), Arrays.asList("min_d"), "min_d", null), // taking the min of all min_d = "min_d:{ min of min_d }"
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("mean_d"), "mean_mean_d", null), // mean of all mean_d = "mean_mean_d:{ mean of mean_d }"
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p50_d"), "p50_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p75_d"), "p75_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p98_d"), "p98_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p99_d"), "p99_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.mean.name(), Arrays.asList("p999_d"), "p999_d", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.max.name(), Arrays.asList("count_l"), "count_l", null), // max of the counts
            new AggregateFuncSpec(AggregateFuncSpec.Type.sum.name(), Arrays.asList("count_increment_l"), "count_increment_l", null), // sum of all count increments
            new AggregateFuncSpec(AggregateFuncSpec.Type.quantiles.name(), Arrays.asList("values_ds"), "quantiles_ds", Collections.<String, Object>singletonMap("multiValued", true)),
            new AggregateFuncSpec(AggregateFuncSpec.Type.quantiles.name(), Arrays.asList("values_ls"), "quantiles_ls", Collections.<String, Object>singletonMap("multiValued", true)),
            new AggregateFuncSpec(AggregateFuncSpec.Type.histogram.name(), Arrays.asList("values_ds"), "histogram_ds", null),
            new AggregateFuncSpec(AggregateFuncSpec.Type.histogram.name(), Arrays.asList("values_ls"), "histogram_ls", null)
    )).setParams(paramMap).build();
    return Arrays.asList(hourlyRollupCounters, hourlyRollupGauges, hourlyRollupHistogram, hourlyRollupMeter, hourlyRollupTimer);
  }

  /**
   * Lists.transform returns a lazy view: createScheduleForAggregation runs again on every
   * traversal. The Schedule objects, and their new Date() values, are therefore created when the
   * delayed task iterates them, not when this method returns.
   */
  private List<Schedule> buildSchedules(final List<AggregationType> aggregations, final String repeatUnit) {
    return Lists.transform(aggregations, new Function<AggregationType, Schedule>() {
      @Nullable
      @Override
      public Schedule apply(@Nullable AggregationType input) {
        return createScheduleForAggregation(input, repeatUnit);
      }
    });
  }

  /**
   * Handles each schedule on its own, so a failure on one does not stop the rest.
   */
  private void saveSchedulesIfNecessary(SchedulerClientResource schedulerClientResource, List<Schedule> schedules) {
    for (Schedule schedule : schedules) createScheduleIfNecessary(schedulerClientResource, schedule);
  }

  /**
   * Adds the schedule only if reading it by id gives null. A read error is logged and treated as
   * missing, so an add is still tried. An existing schedule is left unchanged even when its
   * definition differs. A failed add, for instance because another node added it first, is only
   * logged at debug level.
   */
  private void createScheduleIfNecessary(SchedulerClientResource schedulerClientResource, Schedule schedule) {
    Schedule s = null;
    try {
      s = schedulerClientResource.getSchedule(schedule.id);
    } catch (RESTError restError) {
      log.debug("Error getting schedule: ", restError);
    }
    if (s == null) {
      try {
        schedulerClientResource.addSchedule(schedule);
      } catch (RESTError restError) {
        log.debug("Error creating schedule. This is likely a version conflict: ", restError);
      }
    }

  }

  /**
   * Builds a schedule with the repeat unit WEEK that sends a delete-by-query to the metrics
   * collection's update handler. With daily "13MONTHS" the stream.body is
   * "<delete><query>timestamp_dt:[* TO NOW-13MONTHS]</query></delete>", which drops documents
   * older than the daily rollup window.
   */
  private Schedule getDeleteSchedule(String daily) {
    return new Schedule("delete-old-metrics", "system", this.getClass().getSimpleName(), new Date(), new Date(), null, "WEEK", 1, true, new CallParams("solr://"+getMetricCollectionName()+"/update", CallMethod.GET, Collections.singletonMap("stream.body", "<delete><query>timestamp_dt:[* TO NOW-" + daily + "]</query></delete>"), null, null));
  }

  private Schedule createScheduleForAggregation(AggregationType agg, String repeatUnit) {
    final CallParams callParams = new CallParams();
    callParams.method = CallMethod.POST;
    callParams.uri = "service://aggregator/jobs/" + agg.outputCollection + "/" + agg.id;
    return new Schedule(agg.id, "system", this.getClass().getSimpleName(), new Date(), new Date(), null, repeatUnit, 1, true, callParams);
  }

  /**
   * Goes through the aggregations in list order, each with its own existence check.
   */
  private void saveAggregationsIfNecessary(SignalAggregatorClientResource aggregatorClientResource, Collection<AggregationType> aggregation) {
    for (AggregationType aggregationType : aggregation) createAggregationIfNecessary(aggregatorClientResource, aggregationType);
  }

  /**
   * Lists the current aggregations again for every aggregation it checks, and posts only when the
   * id is missing. If listing fails it posts anyway and relies on postAggregation to log a
   * conflict, so an existing definition is never overwritten silently.
   */
  private void createAggregationIfNecessary(SignalAggregatorClientResource aggregatorClientResource, AggregationType aggregation) {
    List<String> currentAggregations;
    try {
      currentAggregations = aggregatorClientResource.listAggregations();
    } catch (RESTError restError) {
      log.debug("Error while listing current aggregations. Attempting to create a new one anyway.");
      postAggregation(aggregatorClientResource, aggregation);
      return;
    }

    if (!currentAggregations.contains(aggregation.id)) {
      postAggregation(aggregatorClientResource, aggregation);
    }
  }

  /**
   * A failed post is logged and swallowed, so the remaining aggregations and the schedules after
   * them are still attempted.
   */
  private void postAggregation(SignalAggregatorClientResource aggregatorClientResource, AggregationType aggregation) {
    try {
      aggregatorClientResource.postAggregation(aggregation);
    } catch (RESTError error) {
      log.error("Error while creating aggregation "
                + aggregation.id
                + ". If there were multiple servers starting up "
                + "simultaneously, this could be a harmless contention: ",
                error);
    }
  }

  /**
   * Reads the current configured period in seconds, falling back to 300 when the key is absent.
   */
  private int getMetricPollSeconds() {
    return configurationComponent.getInt(METRIC_POLL_KEY, 5 * 60); // default: 5 minutes
  }

  /**
   * Called when the component is destroyed. cancel(true) also interrupts a report that is running
   * at that moment.
   */
  @PreDestroy
  public void shutdown() throws IOException {
    if (recorder != null) {
      recorder.cancel(true);
    }
  }



  /**
   * Uses the period as the initial delay as well, so the first run comes one full period after the
   * call.
   */
  public void start(long period, TimeUnit unit) {
    start(period, period, unit);
  }

  /**
   * Schedules through the injected scheduler rather than the reporter's own executor. Every call
   * registers one more closeable, and each of them cancels whatever recorder is current when it is
   * closed.
   */
  public void start(long initialDelay, long period, TimeUnit unit) {
    recorder = scheduleMetricRecorder(initialDelay, period, unit);

    CloseableRegistry.register(new Closeable() {
      @Override
      public void close() throws IOException {
        if (recorder != null) {
          recorder.cancel(true);
        }
      }
    });
  }

  /**
   * Returns null for a zero or negative period, which turns reporting off. The task name is built
   * from the runtime class name, so a subclass gets its own task.
   */
  private ScheduledFuture<?> scheduleMetricRecorder(long initialDelay, long period, TimeUnit unit) {
    if (period > 0) {
      return scheduler.scheduleAtFixedRate(getClass().getName() + "." + TASK_NAME, // one task per reporter class
          new Runnable() {
            @Override
            public void run() {
              try {
                // ScheduledReporter.report() collects all registry metrics through the filter and
                // passes them to the five-map report below.
                report();
              } catch (Throwable t) {
                // Any error is logged here, so it does not propagate out of the scheduled task.
                log.error("Error while storing metrics: ", t);
              }
            }
          }, initialDelay, period, unit
      );
    }
    return null;
  }

  /**
   * Read on every call, with a default of system_metrics. Aggregations and schedules capture it
   * once in createDefaultAggregations, while reports pick up a changed value on the next run.
   */
  public String getMetricCollectionName() {
    return configurationComponent.getString("com.ixsadex.apollojj.metrics.collectionName", DEFAULT_METRIC_COLLECTION_NAME);
  }

  /**
   * Search cluster used when the metrics collection has to be created, and compared against the
   * existing collection's cluster on each report. Defaults to "default".
   */
  public String getMetricSearchClusterName() {
    return configurationComponent.getString("com.ixsadex.apollojj.metrics.clusterName", DEFAULT_METRIC_CLUSTER_NAME);
  }

  /**
   * Entry point called by ScheduledReporter for each run. It tags every document with
   * server_type_s before delegating.
   */
  public void report(SortedMap<String, Gauge> gauges,
                     SortedMap<String, Counter> counters,
                     SortedMap<String, Histogram> histograms,
                     SortedMap<String, Meter> meters,
                     SortedMap<String, Timer> timers) {
    Map<String, Object> extraProperties = new HashMap<>();
    extraProperties.put("server_type_s", "fusion");
    report(gauges, counters, histograms, meters, timers, extraProperties);
  }

  /**
   * Fills in this node's host name and port from configuration, which end up in each document's
   * server_s.
   */
  public void report(SortedMap<String, Gauge> gauges,
                     SortedMap<String, Counter> counters,
                     SortedMap<String, Histogram> histograms,
                     SortedMap<String, Meter> meters,
                     SortedMap<String, Timer> timers,
                     Map<String, Object> extraProperties) {
    report(configurationComponent.getAppHostname(), configurationComponent.getAppPort(), gauges, counters, histograms, meters, timers, extraProperties);
  }

  /**
   * Looks up the collection and creates it when the lookup comes back empty. A lookup IOException
   * is logged and treated as absent, so creation is tried. The value returned is the lookup result
   * from before any creation, so the call that creates the collection still returns absent.
   */
  protected Optional<com.ixsadex.apollojj.common.models.Collection> getOrCreateCollection(String collectionName, String searchClusterName) {
    createCollectionLock.lock();
    try {
      Optional<com.ixsadex.apollojj.common.models.Collection> coll = Optional.absent();
      try {
        coll = collectionComponent.getCollection(collectionName);
      } catch (IOException e) {
        log.error("Error while trying to verify collection '"+collectionName+"'");
      }
      if (!coll.isPresent()) {
        try {
          createCollection(collectionName, searchClusterName);
        } catch (RESTError restError) {
            log.error("Error while creating metrics collection '" + collectionName + "'. Not storing metrics: ", restError);
        }
      }
      return coll;
    } finally {
      createCollectionLock.unlock();
    }
  }

  /**
   * Builds and indexes one batch for a single report. It stops early, indexing nothing, when the
   * collection was absent at the lookup, when the pipeline is reported unknown, or when no index
   * pipeline client is available.
   */
  public void report(String host, int port, SortedMap<String, Gauge> gauges,
                     SortedMap<String, Counter> counters,
                     SortedMap<String, Histogram> histograms,
                     SortedMap<String, Meter> meters,
                     SortedMap<String, Timer> timers,
                     Map<String, Object> extraProperties) {
    final String collectionName = getMetricCollectionName();
    final String searchClusterName = getMetricSearchClusterName();

    Optional<com.ixsadex.apollojj.common.models.Collection> coll = getOrCreateCollection(collectionName, searchClusterName);
    if (!coll.isPresent()) return; // collection did not exist before this call

    // A cluster mismatch is only logged; the documents are still indexed into the existing
    // collection.
    if (coll.get().searchClusterId != null && searchClusterName != null && !coll.get().searchClusterId.equals(searchClusterName)) {
      log.warn("Metrics collection '" + collectionName + "' is supposed to be on search cluster '" + searchClusterName + "' but it is on '" + coll.get().searchClusterId + "'. Collection moving is not yet " +
              "implemented; delete the collection via the collection API and recreate.");
    }

    // Reads the dynamic property, so a renamed pipeline is used from this run on.
    final String pipelineId = getPipelineId();
    Optional<IndexPipelineClientResource> maybeIndexPipeline = clientComponent.getResourceClient(IndexPipelineClientResource.class);
    if (maybeIndexPipeline.isPresent()) {
      try {
        maybeIndexPipeline.get().getPipeline(pipelineId);
      } catch(RESTError restError) {
        // Only the unknown-pipeline error aborts the report. Any other error while fetching the
        // pipeline is ignored, and indexing goes ahead.
        if (restError.getErrorMessage().equals(PipelineErrors.UnknownPipeline.message)) {
          log.warn("Metrics pipeline '" + pipelineId + "' not available. Cannot index metrics.");
          return;
        }
      }
      // Sized by the whole registry, which is one document per metric when every metric passes the
      // filter.
      List<PipelineDocument> docs = new ArrayList<PipelineDocument>(metricRegistry.getMetrics().size());
      createGaugeDocuments(host, port, gauges, docs, extraProperties);
      createCounterDocuments(host, port, counters, docs, extraProperties);
      createHistogramDocuments(host, port, histograms, docs, extraProperties);
      createMeterDocuments(host, port, meters, docs, extraProperties);
      createTimerDocuments(host, port, timers, docs, extraProperties);

      // The commit is added only when at least one metric document exists, so an empty registry
      // sends an empty batch with no commit.
      if (!docs.isEmpty()) docs.add(PipelineDocument.newCommit());

      log.trace("Storing " + docs.size() + " metrics into " + collectionName + " using pipeline " + pipelineId);
      try {
        // Any failure while indexing is logged and dropped, and these documents are not retried on
        // the next run.
        maybeIndexPipeline.get().index(
                pipelineId,
                collectionName,
                false,
                false,
                false,
                docs,
                null);
      } catch (Exception | RESTError e) {
        log.error("Error while indexing system metrics: ", e);
      }
    }
    else {
      log.debug("Index pipeline service not available. Cannot index metrics.");
      return;
    }

  }

  /**
   * Builds the fields shared by every metric type. The document id is a new random UUID, so each
   * report adds new documents instead of overwriting earlier ones.
   */
  private PipelineDocument newDocument(String host, int port, Map.Entry<String, ? extends Metric> entry, Map<String, Object> extraProperties) {
    PipelineDocument doc = new PipelineDocument(UUID.randomUUID().toString());
    doc.addField("name_s", entry.getKey());
    // Host and port together identify the reporting node, and every rollup groups on this field.
    doc.addField("server_s", host + ":" + port);
    // count / increment
    if (entry.getValue() instanceof Counting) {
      // Counter, Histogram, Meter and Timer all implement Counting, so all of them get count_l;
      // gauges do not.
      final long count = ((Counting) entry.getValue()).getCount();
      doc.addField("count_l", count);
      // The first time a name is seen, only the baseline is stored and no increment field is
      // written. For example, a stored 40 and a current count of 55 give count_increment_l 15, and
      // 55 becomes the new baseline.
      if (lastCount.containsKey(entry.getKey())) {
        Long lc;
        // Repeats the read and compare-and-replace until no other thread has changed the entry in
        // between, so concurrent reports never both compute an increment from the same baseline.
        do {
          lc = lastCount.get(entry.getKey());
        } while (!lastCount.replace(entry.getKey(), lc, count));

        doc.addField("count_increment_l", count - lc);
      } else {
        lastCount.putIfAbsent(entry.getKey(), count);
      }
    }
    // rates
    if (entry.getValue() instanceof Metered) {
      // Only Meter and Timer implement Metered. Rates are converted to the per-second unit set in
      // the constructor.
      doc.addField("m1_rate_d", convertRate(((Metered) entry.getValue()).getOneMinuteRate()));
      doc.addField("m5_rate_d", convertRate(((Metered) entry.getValue()).getFiveMinuteRate()));
      doc.addField("m15_rate_d", convertRate(((Metered) entry.getValue()).getFifteenMinuteRate()));
      doc.addField("mean_rate_d", convertRate(((Metered) entry.getValue()).getMeanRate()));
      doc.addField("rate_units_s", getRateUnit());
    }
    // A caller-supplied timestamp_dt replaces the current time. It is then added by
    // addExtraFields. Either is Solr's date text: a Date would reach the index pipeline's JSON as
    // a number, which Solr refuses for a date field.
    if (!extraProperties.containsKey("timestamp_dt")) {
      // Formatted with the thread-local Solr date format, so concurrent reports do not share one
      // formatter.
      doc.addField("timestamp_dt", DateUtil.getThreadLocalDateFormat().format(new Date()));
    }
    // Extra properties are added after the standard fields, so they come after name_s, server_s
    // and the others on the document.
    addExtraFields(doc, extraProperties);
    return doc;
  }

  /**
   * Counters only get the shared fields from newDocument, plus their type.
   */
  private void createCounterDocuments(String host, int port, SortedMap<String, Counter> counters, List<PipelineDocument> docs, Map<String, Object> extraProperties) {
    for (Map.Entry<String, Counter> counterEntry : counters.entrySet()) {
      final PipelineDocument doc = newDocument(host, port, counterEntry, extraProperties);
      doc.addField("type_s", "counter");
      docs.add(doc);
    }
  }

  /**
   * Gauges are not Counting or Metered, so their only value field is the one set here.
   */
  private void createGaugeDocuments(String host, int port, SortedMap<String, Gauge> gauges, List<PipelineDocument> docs, Map<String, Object> extraProperties) {
    for (Map.Entry<String, Gauge> gauge : gauges.entrySet()) {
      final PipelineDocument doc = newDocument(host, port, gauge, extraProperties);
      final Object value = gauge.getValue().getValue();
      // Numbers go to value_d, which the hourly gauge rollup selects on. Anything else is stored
      // as text in value_s, and a null value becomes the string "null".
      if (value != null && value instanceof Number) {
        doc.addField("value_d", value);
      } else {
        doc.addField("value_s", (value == null) ? "null" : value.toString());
      }
      doc.addField("type_s", "gauge");
      docs.add(doc);
    }
  }

  /**
   * A null map adds no fields.
   */
  private void addExtraFields(PipelineDocument doc, Map<String, Object> extraProperties) {
    if (extraProperties != null) {
      for (Map.Entry<String, Object> entry : extraProperties.entrySet()) {
        doc.addField(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Meter count, increment and rates all come from newDocument, since a Meter is both Counting and
   * Metered.
   */
  private void createMeterDocuments(String host, int port, SortedMap<String, Meter> meters, List<PipelineDocument> docs, Map<String, Object> extraProperties) {
    for (Map.Entry<String, Meter> meterEntry : meters.entrySet()) {
      final PipelineDocument doc = newDocument(host, port, meterEntry, extraProperties);
      doc.addField("type_s", "meter");
      // nothing else to do, meter processing happens in newDocument
      docs.add(doc);
    }
  }

  /**
   * Snapshot durations are in nanoseconds, and convertDuration turns them into milliseconds as set
   * in the constructor. Timers also get Metered rates and counts from newDocument.
   */
  private void createTimerDocuments(String host, int port, SortedMap<String, Timer> timers, List<PipelineDocument> docs, Map<String, Object> extraProperties) {
    for (Map.Entry<String, Timer> timerEntry : timers.entrySet()) {
      final PipelineDocument doc = newDocument(host, port, timerEntry, extraProperties);
      final Snapshot snapshot = timerEntry.getValue().getSnapshot();
      doc.addField("type_s", "timer");
      doc.addField("max_d", convertDuration(snapshot.getMax()));
      doc.addField("mean_d", convertDuration(snapshot.getMean()));
      doc.addField("min_d", convertDuration(snapshot.getMin()));
      doc.addField("p50_d", convertDuration(snapshot.getMedian()));
      doc.addField("p75_d", convertDuration(snapshot.get75thPercentile()));
      doc.addField("p95_d", convertDuration(snapshot.get95thPercentile()));
      doc.addField("p98_d", convertDuration(snapshot.get98thPercentile()));
      doc.addField("p99_d", convertDuration(snapshot.get99thPercentile()));
      doc.addField("p999_d", convertDuration(snapshot.get999thPercentile()));
      doc.addField("stddev_d", convertDuration(snapshot.getStdDev()));
      doc.addField("duration_units_s", getDurationUnit());

      // Each snapshot sample is added as its own values_ds value. The hourly timer rollup reads
      // these values for its quantiles and histogram outputs.
      final long[] values = snapshot.getValues();
      for (long value : values) {
        doc.addField("values_ds", convertDuration(value));
      }
      docs.add(doc);
    }
  }

  /**
   * Histogram values have no unit, so the snapshot figures are stored as they are with no
   * conversion, and samples go to values_ls, not values_ds.
   */
  private void createHistogramDocuments(String host, int port, SortedMap<String, Histogram> histograms,  List<PipelineDocument> docs, Map<String, Object> extraProperties) {
    for (Map.Entry<String, Histogram> histogramEntry : histograms.entrySet()) {
      final PipelineDocument doc = newDocument(host, port, histogramEntry, extraProperties);
      final Snapshot snapshot = histogramEntry.getValue().getSnapshot();
      doc.addField("type_s", "histogram");
      doc.addField("max_d", snapshot.getMax());
      doc.addField("mean_d", snapshot.getMean());
      doc.addField("min_d", snapshot.getMin());
      doc.addField("p50_d", snapshot.getMedian());
      doc.addField("p75_d", snapshot.get75thPercentile());
      doc.addField("p95_d", snapshot.get95thPercentile());
      doc.addField("p98_d", snapshot.get98thPercentile());
      doc.addField("p99_d", snapshot.get99thPercentile());
      doc.addField("p999_d", snapshot.get999thPercentile());
      doc.addField("stddev_d", snapshot.getStdDev());
      final long[] values = snapshot.getValues();
      for (long l : values) {
        doc.addField("values_ls", l);
      }
      docs.add(doc);
    }
  }

  /**
   * Current value of the dynamic pipeline property, or DEFAULT_PIPELINE_ID when it is not set.
   */
  private String getPipelineId() {
    return pipelineName.get();
  }

  /**
   * Creates the collection with type METRICS on the given search cluster. Other RESTErrors
   * propagate to getOrCreateCollection, which logs them.
   */
  private void createCollection(String collectionName, String searchClusterName) throws RESTError {
    final com.ixsadex.apollojj.common.models.Collection collection = new com.ixsadex.apollojj.common.models.Collection(collectionName, new Date(), searchClusterName, null);
    collection.type = com.ixsadex.apollojj.common.models.Collection.CollectionType.METRICS;
    try {
      collectionManager.createCollection(collection, false);
    } catch (ItemStoreException.ItemVersionException e) {
      log.debug("Tried to create the metrics collection '"+collectionName+"' on '"+searchClusterName+"', but it already exists.");
    }
  }
}
