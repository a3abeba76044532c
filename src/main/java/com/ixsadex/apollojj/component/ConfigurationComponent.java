/*
 * Holds the application's settings: fields carry defaults and Governator `@Configuration` keys,
 * while `getString`, `getInt`, `getLong` and `getBoolean` read Archaius dynamic properties at call
 * time, so later changes are seen. The constructor stores the ZooKeeper component and metric
 * registry, then scans the classpath once to build a map of component versions. Writes go through
 * `setOverrideProperty` to the ZooKeeper component, and `setCallback` hooks a per-key listener
 * onto the global aggregated configuration. It also derives collection names from configured
 * suffixes and builds the default `SearchCluster` from the Solr fields.
 */
package com.ixsadex.apollojj.component;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.VersionMarker;
import com.ixsadex.apollojj.common.models.SearchCluster;
import com.ixsadex.apollojj.solr.client.SearchAPI;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicBooleanProperty;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicLongProperty;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.config.DynamicStringProperty;
import com.netflix.governator.annotations.Configuration;
import com.netflix.governator.lifecycle.ClasspathScanner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ConfigurationComponent {
  private static final Logger LOG = LoggerFactory.getLogger(ConfigurationComponent.class);

  public static final int DEFAULT_APP_PORT = 8080;

  /**
   * Regex character class, so either a comma or a semicolon separates values.
   */
  protected static final String DEFAULT_DELIMITER = "[,;]";
  private final ZooKeeperConfigurationComponent zkComponent;
  protected final MetricRegistry metricRegistry;

  private final Map<String,String> componentVersions;
  /**
   * Results are trimmed before empty ones are dropped, so " a, ;b " splits into " a", " ", "b ",
   * trims to "a", "", "b" and yields ["a", "b"].
   */
  protected Splitter defaultSplitter = Splitter.onPattern(DEFAULT_DELIMITER).omitEmptyStrings().trimResults();

  public static final String APP_VERSION = "app.version";
  /**
   * Comes from the `Implementation-Version` manifest entry of the runtime class's package, so a
   * subclass reports its own package, and the value is null when no manifest provides it.
   */
  String appVersion = getClass().getPackage().getImplementationVersion();

  public static final String GIT_COMMIT = "git.commit";
  @Configuration(GIT_COMMIT)
  String gitCommit;

  public static final String BUILD_NUMBER = "build.number";
  @Configuration(BUILD_NUMBER)
  String buildNumber;

  @Configuration("com.ixsadex.apollojj.app.hostname")
  Supplier<String> appHostname = Suppliers.memoize(new Supplier<String>() {
    @Override
    public String get() {
      try {
        return InetAddress.getLocalHost().getHostAddress();
      } catch (UnknownHostException e) {
        LOG.warn("Could not determine hostname; assuming localhost: " + e.getMessage());
        return "localhost";
      }
    }
  });

  @Configuration("com.ixsadex.apollojj.app.port")
  int appPort = DEFAULT_APP_PORT;

  public static final String SOLR_ZK_CONNECT = "com.ixsadex.apollojj.solr.zk.connect";
  @Configuration(SOLR_ZK_CONNECT)
  public String solrZkConnect;

  @Configuration("com.ixsadex.apollojj.solr.zk.client.timeout")
  int solrZKClientTimeout = 30 * 1000;

  @Configuration("com.ixsadex.apollojj.solr.zk.connect.timeout")
  Supplier<Integer> solrZkConnectTimeout = Suppliers.ofInstance(60 * 1000);

  public static final String DEFAULT_SOLR_SIGNAL_SUFFIX = "_signals";
  @Configuration("com.ixsadex.apollojj.solr.signal.suffix")
  String solrSignalSuffix = DEFAULT_SOLR_SIGNAL_SUFFIX;

  public static final String DEFAULT_SOLR_SIGNAL_AGGR_SUFFIX = "_aggr";
  @Configuration("com.ixsadex.apollojj.solr.signal.aggr.suffix")
  String solrSignalAggrSuffix = DEFAULT_SOLR_SIGNAL_AGGR_SUFFIX;

  public static final String DEFAULT_SEARCH_LOGS_COLLECTION_SUFFIX = "_logs";
  @Configuration("com.ixsadex.apollojj.solr.searchlogs.suffix")
  String searchLogsSuffix = DEFAULT_SEARCH_LOGS_COLLECTION_SUFFIX;

  /**
   * compute name of search_logs collection for a given collection id
   */
  public String getSearchLogsCollectionName(String collection) {
    // For "products" this gives "products_logs" with the default suffix.
    return collection + searchLogsSuffix;
  }

  public static final String searchLogsClusterNameKeyPrefix = "com.ixsadex.apollojj.solr.searchlogs.";

  @Configuration("com.ixsadex.apollojj.solr.searchlogs.default.clusterName")
  String searchLogsDefaultSearchClusterName = "default";

  /**
   * return the name of the SearchCluster that's used to store searchlogs for the given collection
   */
  public String getSearchLogsClusterName(String collectionId) {
    // Per-collection override: for "products" the key is
    // com.ixsadex.apollojj.solr.searchlogs.products.clusterName, falling back to
    // searchLogsDefaultSearchClusterName.
    return getString(searchLogsClusterNameKeyPrefix+collectionId+".clusterName", searchLogsDefaultSearchClusterName);
  }

  public static final String SOLR_BUFFER_SIZE = "com.ixsadex.apollojj.solr.buffer.size";
  /**
   * This field and the two buffer settings below are passed into `getDefaultSearchCluster`.
   */
  @Configuration(SOLR_BUFFER_SIZE)
  public int solrBufferSize = 100;

  public static final String SOLR_BUFFER_FLUSH_INTERVAL = "com.ixsadex.apollojj.solr.buffer.flushInterval";
  @Configuration(SOLR_BUFFER_FLUSH_INTERVAL)
  public int solrBufferFlushInterval = 1000;

  public static final String SOLR_BUFFER_COMMIT_WITHIN = "com.ixsadex.apollojj.solr.buffer.commitWithin";
  @Configuration(SOLR_BUFFER_COMMIT_WITHIN)
  public int solrBufferCommitWithin = 10000;

  public static final String APOLLO_LOG = "com.ixsadex.apollojj.log.enabled";
  @Configuration(APOLLO_LOG)
  boolean logEnabled = true;

  public static final String APOLLO_LOG_LEVEL = "com.ixsadex.apollojj.log.level";

  public boolean loggingEnabled() {
    // Reads the dynamic property on every call, with the injected field only as the fallback, so a
    // runtime change to the key wins.
    return getBoolean(APOLLO_LOG, logEnabled);
  }

  @Configuration(APOLLO_LOG_LEVEL)
  String logLevel = "INFO";

  public String logLevel() {
    return getString(APOLLO_LOG_LEVEL, logLevel);
  }

  @Inject
  public ConfigurationComponent(ZooKeeperConfigurationComponent zkComponent, MetricRegistry metricRegistry) {
    this.zkComponent = zkComponent;
    this.metricRegistry = metricRegistry;

    // Computed once here; later configuration changes to the scanned package list do not refresh
    // the map.
    this.componentVersions = loadComponentVersions();
  }

  private Map<String,String> loadComponentVersions() {
    Map<String,String> map = new HashMap<>();
    // With no global configuration instance, the map stays empty.
    if (getConfiguration() != null) {
      Set<String> packagesToScan = toSetOfStrings(getConfiguration().getList("com.ixsadex.base.packages", Collections.emptyList()));
      // "com.ixsadex" is always scanned in addition to configured packages; the set absorbs a
      // repeated entry.
      packagesToScan.add("com.ixsadex");
      ClasspathScanner scanner = new ClasspathScanner(
          packagesToScan, Arrays.asList(VersionMarker.class, ServiceName.class));
      Set<Class<?>> classes = scanner.getClasses();
      for (Class<?> aClass : classes) {
        // May be null when the jar has no manifest version; a null value is still stored.
        String version = aClass.getPackage().getImplementationVersion();
        // A class bearing both annotations is recorded under its `VersionMarker` value only. When
        // two classes share a value, whichever the scanner's set yields last wins.
        if (aClass.isAnnotationPresent(VersionMarker.class)) {
          map.put(aClass.getAnnotation(VersionMarker.class).value(), version);
        } else if (aClass.isAnnotationPresent(ServiceName.class)) {
          map.put(aClass.getAnnotation(ServiceName.class).value(), version);
        }
      }
    }
    return map;
  }

  /**
   * Copies into a new mutable set; a repeated entry is kept once.
   */
  private Set<String> toSetOfStrings(Collection list) {
    return new HashSet<>(list);
  }

  public String getAppVersion() {
    return appVersion;
  }

  public Map<String,String> getComponentVersions() {
    // Returns the internal map itself, so callers share and can alter it.
    return componentVersions;
  }

  public String getGitCommit() {
    return gitCommit;
  }

  public String getBuildNumber() {
    return buildNumber;
  }

  public String getAppHostname() {
    // The first call triggers the address lookup.
    return appHostname.get();
  }

  public int getAppPort() {
    return appPort;
  }

  public String getSolrSignalCollection(String collection) {
    // "products" becomes "products_signals".
    return  collection+solrSignalSuffix;
  }

  public String getSolrSignalAggrCollection(String collection) {
    // Avoids a doubled suffix: "products" and "products_signals" both become
    // "products_signals_aggr".
    if (collection.endsWith(solrSignalSuffix)) {
      return collection+solrSignalAggrSuffix;
    } else {
      return collection+solrSignalSuffix+solrSignalAggrSuffix;
    }
  }

  public SearchCluster getDefaultSearchCluster() {
    // Builds a new instance on each call from the current field values, always named "default".
    return new SearchCluster("default",
        solrZkConnect,
        solrZKClientTimeout,
        solrZkConnectTimeout.get(),
        true,
        solrBufferCommitWithin,
        solrBufferFlushInterval,
        solrBufferSize);
  }

  public String getString(String key, String defaultValue) {
    // Each call fetches the property from the factory, so the result reflects the current
    // configuration or the given default.
    DynamicStringProperty property = DynamicPropertyFactory.getInstance().getStringProperty(key, defaultValue);
    return property.get();
  }

  public int getInt(String key, int defaultValue) {
    DynamicIntProperty property = DynamicPropertyFactory.getInstance().getIntProperty(key, defaultValue);
    return property.get();
  }

  /**
   * The `int` default is widened to `long`.
   */
  public long getLong(String key, int defaultValue) {
    DynamicLongProperty property = DynamicPropertyFactory.getInstance().getLongProperty(key, defaultValue);
    return property.get();
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    DynamicBooleanProperty property =
        DynamicPropertyFactory.getInstance().getBooleanProperty(key, defaultValue);
    return property.get();
  }

  public void setOverrideProperty(String key, Object value) {
    zkComponent.setProperty(key, value);
  }

  public void setCallback(final String key, final ConfigurationListener listener) {
    ((AbstractConfiguration) getConfiguration()).addConfigurationListener(new ConfigurationListener() {
      @Override
      public void configurationChanged(ConfigurationEvent event) {
        if (!event.isBeforeUpdate() && key != null && key.equals(event.getPropertyName())) {
          listener.configurationChanged(event);
        }
      }
    });
  }

  /**
   * @return the aggregated configuration instance
   */
  public AggregatedConfiguration getConfiguration() {
    // The global configuration instance must be an `AggregatedConfiguration`, or this cast throws.
    return (AggregatedConfiguration) ConfigurationManager.getConfigInstance();
  }


  /**
   * @return the splitter used to separate multiple values for a param.
   *         Subclasses can override to provide a separator more
   *         suitable for the content being accepted.
   */
  protected Splitter getSplitter() {
    return defaultSplitter;
  }

  /**
   * Convert a single param value into a String list using getSplitter()
   */
  public List<String> split(String value) {
    // A null value becomes "", which yields an empty list. Each call returns a new mutable list.
    return Lists.newArrayList(getSplitter().split(Strings.nullToEmpty(value)));
  }

  public static <T> T getPropertyFromConfigurations(
      String key, T defValue, @Nullable org.apache.commons.configuration.Configuration... configs)
  {
    // Configurations are checked in argument order and the first non-null value wins. A null
    // array, or no match, returns `defValue`. The cast is unchecked, so a type mismatch surfaces
    // where the caller uses the result.
    if (configs != null) {
      for (org.apache.commons.configuration.Configuration configuration : configs) {
        Object o = configuration.getProperty(key);
        if (o != null) {
          return (T)o;
        }
      }
    }
    return defValue;
  }

  /**
   * Wraps HTTP execution so that each request is timed in a Codahale `Timer` named by
   * `SearchAPI.getName`.
   */
  private class InstrumentedRequestExecutor extends HttpRequestExecutor {
    private final MetricRegistry metricRegistry;

    private InstrumentedRequestExecutor(MetricRegistry metricRegistry) {
      this.metricRegistry = metricRegistry;
    }

    @Override
    public HttpResponse execute(HttpRequest request, HttpClientConnection conn, HttpContext context) throws IOException, HttpException {
      // The timer is resolved and started before the request, and it is stopped in `finally`, so
      // failed requests are timed as well.
      final Timer.Context timerContext = getTimer(request).time();
      try {
        return super.execute(request, conn, context);
      } finally {
        timerContext.stop();
      }
    }

    private Timer getTimer(HttpRequest httpRequest) {
      // The registry returns an existing timer with this name or creates one, so equal names share
      // statistics.
      return metricRegistry.timer(getName(httpRequest));
    }

    private String getName(HttpRequest httpRequest) {
      RequestLine requestLine;
      if (httpRequest instanceof HttpRequestWrapper) {
        // For a wrapped request, the URI comes from the original request line, but the method
        // comes from the wrapper's own request line.
        requestLine = ((HttpRequestWrapper) httpRequest).getOriginal().getRequestLine();
      } else {
        requestLine = httpRequest.getRequestLine();
      }
      // A malformed URI throws here, before timing starts, and the exception propagates out of
      // `execute`.
      URI uri = URI.create(requestLine.getUri());
      return SearchAPI.getName(uri, httpRequest.getRequestLine().getMethod());
    }
  }


}
