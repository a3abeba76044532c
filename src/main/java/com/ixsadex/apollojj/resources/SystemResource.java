/*
 * Serves the /system diagnostics endpoints: thread dumps, metrics from the shared Codahale
 * MetricRegistry, buffer flushes, versions, a ping and a logging test. A metrics request may
 * narrow the registry by a regex and by a name prefix. Each filter wraps the registry in a view
 * whose getters delegate through a regex filter, so when both are applied a name must pass both.
 * Rate unit, duration unit and sample display come from query parameters first, then from
 * configuration, then from SECONDS or false. The reported service status becomes ok once the
 * DependencyManager's dependencies are satisfied, and becomes error once an
 * InitializationFailedEvent arrives from the event bus.
 */
package com.ixsadex.apollojj.resources;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.ixsadex.apollojj.client.resources.SystemClientResource;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.component.SearchClusterComponent;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.ixsadex.apollojj.startup.DependencyManager;
import com.ixsadex.apollojj.startup.events.InitializationFailedEvent;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.annotations.Configuration;
import com.sun.jersey.spi.resource.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance handles every request, so startupFailed and failureReason are shared across all
 * status checks.
 */
@Singleton
@AutoBindSingleton
@Path("/system")
@ServiceName(value = "system")
public class SystemResource extends CuratorRegisteredResource implements SystemClientResource {

  private static final Logger LOG = LoggerFactory.getLogger(SystemResource.class);
  private final MetricRegistry metricRegistry;
  private final SearchClusterComponent searchClusterComponent;
  /**
   * Parsed case-insensitively by parseTimeUnit, so "milliseconds" and "MILLISECONDS" both work; a
   * name that does not parse falls back to the unit chosen at construction.
   */
  @Configuration(value="metrics.rate-unit", documentation="the {@link TimeUnit} to which rates should be converted")
  String rateUnitString = "seconds";
  @Configuration(value="metrics.duration-unit", documentation="the {@link TimeUnit} to which durations should be converted")
  String durationUnitString = "seconds";
  @Configuration(value="metrics.show-samples")
  boolean showSamples = false;
  /**
   * These are parsed in the constructor from the default strings and serve only as fallbacks when
   * the configured strings do not parse.
   */
  final TimeUnit rateUnit;
  final TimeUnit durationUnit;

  /**
   * Within this class, only markInitializationFailure sets this flag and nothing resets it, so
   * once a failure is recorded the status stays error.
   */
  volatile boolean startupFailed = false;
  String failureReason = null;

  final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
  private final DependencyManager dependencyManager;

  @Inject
  public SystemResource(
      MetricRegistry metricRegistry,
      SearchClusterComponent searchClusterComponent,
      CuratorServiceRegistryComponent serviceRegistry,
      HistoryStore historyStore,
      ConfigurationComponent config,
      ServletContext context,
      DependencyManager dependencyManager
  ) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    this.metricRegistry = metricRegistry;
    this.searchClusterComponent = searchClusterComponent;
    this.rateUnit = parseTimeUnit(rateUnitString, TimeUnit.SECONDS);
    this.durationUnit = parseTimeUnit(durationUnitString, TimeUnit.SECONDS);
    this.dependencyManager = dependencyManager;
  }

  @Override
  @GET
  @Path("threads")
  @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
  public ThreadDump threadDump() {
    // Passing true twice asks the JVM to include locked monitors and ownable synchronizers for
    // each live thread.
    return new ThreadDump(threadMXBean.dumpAllThreads(true, true));
  }

  @Override
  @PUT
  @Path("buffers")
  public void flushBuffers() {
    searchClusterComponent.flushBuffers();
  }

  @Override
  @GET
  @Path("metricNames")
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String,Collection<String>> getMetricNames(@QueryParam("pattern") String pattern, @QueryParam("prefix") String prefix) {
    MetricRegistry reg = metricRegistry;
    if (pattern != null && !pattern.isEmpty())
      reg = filterRegistry(reg, pattern);
    // Quoting makes the prefix literal, so prefix "jvm.mem" matches "jvm.memory.heap" but not
    // "jvmXmem", and the trailing ".*" lets anything follow.
    if (prefix != null && !prefix.isEmpty())
      reg = filterRegistry(reg, Pattern.quote(prefix)+".*");
    Map<String,Collection<String>> map = new LinkedHashMap<>();
    map.put("gauges", reg.getGauges().keySet());
    map.put("counters", reg.getCounters().keySet());
    map.put("histograms", reg.getHistograms().keySet());
    map.put("meters", reg.getMeters().keySet());
    map.put("timers", reg.getTimers().keySet());
    return map;
  }


  @GET
  @Path("metric/{name}")
  @Produces(MediaType.APPLICATION_JSON)
  public MetricResponse getMetrics(
      @PathParam("name") String name,
      @QueryParam("pretty") Boolean pretty,
      @QueryParam("rateUnit") String rateUnitString,
      @QueryParam("durationUnit") String durationUnitString,
      @QueryParam("showSamples") Boolean showSamples
  ) {
    return getMetrics(pretty, rateUnitString, durationUnitString, showSamples, "^"+Pattern.quote(name)+"$", null);
  }

  @Override
  @GET
  @Path("metrics")
  @Produces(MediaType.APPLICATION_JSON)
  public MetricResponse getMetrics(
      @QueryParam("pretty") Boolean pretty,
      @QueryParam("rateUnit") String rateUnitString,
      @QueryParam("durationUnit") String durationUnitString,
      @QueryParam("showSamples") Boolean showSamples,
      @QueryParam("pattern") String pattern,
      @QueryParam("prefix") String prefix
  ) {
    // Each option is resolved per request, so a query value chosen by one caller does not carry
    // over to the next.
    boolean ss = isShowSamples(showSamples);
    TimeUnit ru = getRateUnit(rateUnitString);
    TimeUnit du = getDurationUnit(durationUnitString);
    MetricRegistry reg = metricRegistry;
    if (pattern != null && !pattern.isEmpty())
      reg = filterRegistry(reg, pattern);
    if (prefix != null && !prefix.isEmpty())
      reg = filterRegistry(reg, Pattern.quote(prefix)+".*");
    return new MetricResponse(reg, pretty, ru, du, ss);
  }

  /**
   * A null string means the query parameter was absent and yields the default; a string that does
   * not parse also yields the default, through parseTimeUnit.
   */
  private TimeUnit getTimeUnit(String timeUnitString, TimeUnit defaultValue) {
    TimeUnit du;
    if (timeUnitString != null)
      du = parseTimeUnit(timeUnitString, defaultValue);
    else
      du = defaultValue;
    return du;
  }
  private TimeUnit getDurationUnit(String durationUnitString) {
    // the configured unit is injected after construction, so it is read here
    return getTimeUnit(durationUnitString, parseTimeUnit(this.durationUnitString, durationUnit));
  }
  private TimeUnit getRateUnit(String rateUnitString) {
    return getTimeUnit(rateUnitString, parseTimeUnit(this.rateUnitString, rateUnit));
  }
  private boolean isShowSamples(Boolean showSamples) {
    boolean ss;
    if (showSamples == null)
      ss = this.showSamples;
    else
      ss = showSamples;
    return ss;
  }

  /**
   * The anonymous subclass is an empty registry whose metric getters read from the wrapped one.
   * The no-argument getters apply the regex alone, and the filtered getters require both the
   * caller's filter and the regex to match. Wrapping a wrapper therefore stacks filters. An
   * invalid regex makes Pattern.compile throw PatternSyntaxException to the caller.
   */
  private MetricRegistry filterRegistry(MetricRegistry metricRegistry, String pattern) {
    final RegexMetricFilter regexFilter = new RegexMetricFilter(pattern);
    return new MetricRegistry() {
      @Override public SortedMap<String,Gauge> getGauges() { return metricRegistry.getGauges(regexFilter); }
      @Override public SortedMap<String,Counter> getCounters() { return metricRegistry.getCounters(regexFilter); }
      @Override public SortedMap<String,Histogram> getHistograms() { return metricRegistry.getHistograms(regexFilter); }
      @Override public SortedMap<String,Meter> getMeters() { return metricRegistry.getMeters(regexFilter); }
      @Override public SortedMap<String,Timer> getTimers() { return metricRegistry.getTimers(regexFilter); }
      @Override public SortedMap<String,Gauge> getGauges(MetricFilter filter){ return metricRegistry.getGauges(new AndFilter(filter, regexFilter)); }
      @Override public SortedMap<String,Counter> getCounters(MetricFilter filter){ return metricRegistry.getCounters(new AndFilter(filter, regexFilter)); }
      @Override public SortedMap<String,Histogram> getHistograms(MetricFilter filter){ return metricRegistry.getHistograms(new AndFilter(filter, regexFilter)); }
      @Override public SortedMap<String,Meter> getMeters(MetricFilter filter){ return metricRegistry.getMeters(new AndFilter(filter, regexFilter)); }
      @Override public SortedMap<String,Timer> getTimers(MetricFilter filter){ return metricRegistry.getTimers(new AndFilter(filter, regexFilter)); }
    };
  }

  @Override
  @GET
  @Path("ping")
  @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
  public String ping() {
    return "pong";
  }

  /**
   * The checks run in priority order: a recorded startup failure comes first, then satisfied
   * dependencies give ok, and otherwise the status is starting. With three entries in the
   * dependency map, the message reads "3 components still waiting to start".
   */
  @Override protected ServiceStatus createServiceStatus() {
    try {
      if (startupFailed) {
        ServiceStatus status = new ServiceStatus(ServiceStatus.Status.error, getUri(), null);
        // Without a recorded reason, callers are pointed to the server logs and no message is
        // added.
        status.addAdditionalProperty("reason", failureReason == null ? "check server logs" : failureReason);
        if (failureReason != null) status.addMessage(failureReason);
        return status;
      }
      if (dependencyManager.dependenciesSatisfied())
        return new ServiceStatus(ServiceStatus.Status.ok, getUri(), null);
      int notStarted = dependencyManager.getDependencyMap().size();
      ServiceStatus status = new ServiceStatus(ServiceStatus.Status.starting, getUri(), null);
      String msg = notStarted + " component" + (notStarted > 1 ? "s" : "") + " still waiting to start";
      status.addAdditionalProperty("reason", msg);
      status.addMessage(msg);
      return status;
    } catch (URISyntaxException e) {
      return new ServiceStatus(ServiceStatus.Status.error, "unknown",
          Collections.singletonList(new StatusMessage("error getting local URI: "+e.getMessage())));
    }
  }

  @GET
  @Path("version")
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String,String> version() {
    return config.getComponentVersions();
  }

  /**
   * Looks for the "apollo.build" properties first on the system class path and then as a file
   * under the configured apollo.home directory. The stream is closed after loading even if loading
   * throws. An IOException, or no file found in either place, yields a single "build" entry with
   * the value "unknown".
   */
  public Map buildVersions() {
    try {
      String filename = "apollo.build";
      InputStream stream = ClassLoader.getSystemClassLoader().getResourceAsStream(filename);
      if (stream == null && config.getString("apollo.home", null)!=null) {
        // check apollo.home
        File f = new File(config.getString("apollo.home", null), filename);
        if (f.exists() && f.canRead()) {
          stream = new FileInputStream(f);
        }
      }
      if (stream != null) {
        Properties versionProperties = new Properties();
        try {
          versionProperties.load(stream);
        } finally {
          stream.close();
        }
        return versionProperties;
      }
    } catch (IOException e) {
      return Collections.singletonMap("build", "unknown");
    }
    return Collections.singletonMap("build", "unknown");
  }


  @GET
  @Path("teapot")
  @Produces(MediaType.APPLICATION_JSON) // teapots only respond in JSON
  public Response teapot() {
    // Returns status 418 with a fixed two-element JSON array written as a literal string rather
    // than serialized.
    return Response.status(418)
        .type(MediaType.APPLICATION_JSON)
        .entity("[\"short\", \"stout\"]")
        .build();
  }


  /**
   * String.valueOf turns null into "null", which TimeUnit.valueOf rejects like any unknown name,
   * so null and bad input both return the default instead of throwing. Upper-casing with Locale.US
   * maps "seconds" to SECONDS whatever the default locale's casing rules are.
   */
  private TimeUnit parseTimeUnit(String value, TimeUnit defaultValue) {
    try {
      return TimeUnit.valueOf(String.valueOf(value).toUpperCase(Locale.US));
    } catch (IllegalArgumentException e) {
      return defaultValue;
    }
  }

  /**
   * Uses matches(), so the regex must cover the whole name; "cache" alone does not select
   * "cache.hits".
   */
  private static class RegexMetricFilter implements MetricFilter {
    final Pattern pattern;
    public RegexMetricFilter(String regex) {
      this.pattern = Pattern.compile(regex);
    }
    @Override public boolean matches(String name, Metric metric) { return pattern.matcher(name).matches(); }
  }
  /**
   * Passes only when every filter passes and stops at the first failure; with no filters it passes
   * everything.
   */
  private class AndFilter implements MetricFilter {
    MetricFilter[] filters;
    public AndFilter(MetricFilter... filter) { this.filters = filter; }
    @Override public boolean matches(String name, Metric metric) {
      for (MetricFilter filter : filters) { if (!filter.matches(name, metric)) { return false; } }
      return true;
    }
  }

  @Override
  @PUT
  @Path("logging/test")
  public void testLogging(
      @QueryParam("logLevel") @DefaultValue("INFO") String logLevel,
      @QueryParam("message") String message,
      @QueryParam("flush") @DefaultValue("true") Boolean flush
  ) throws RESTError {
    // Only "WARN", in any letter case, logs at warn level; every other value, including unknown
    // ones, logs at info.
    if ("WARN".equalsIgnoreCase(logLevel)) {
      LOG.warn(message);
    } else {
      LOG.info(message);
    }
    // When flush is true, the "logs" buffering server is flushed and then committed; an exception
    // from either call becomes a 500 RESTError that carries the cause.
    if (flush) {
      try {
        searchClusterComponent.getBufferingSolrServer("logs").flush();
        searchClusterComponent.getBufferingSolrServer("logs").commit(true, true);
      } catch (Exception e) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
      }
    }
  }




  /**
   * Called for each InitializationFailedEvent posted to the event bus; the reason names the simple
   * class of the failed object, so an object of class Foo gives "Foo failed to start".
   */
  @Subscribe
  public void markInitializationFailure(InitializationFailedEvent event) {
    // the reason is written before the volatile flag, so a reader that sees the flag sees it too
    failureReason = event.getObject().getClass().getSimpleName()+" failed to start";
    startupFailed = true;
  }

}
